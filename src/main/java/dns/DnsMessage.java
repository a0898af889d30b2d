/*
 * Extracts the question names from a raw DNS message.
 */
package dns;

import java.util.*;
import packet.Packet;

public class DnsMessage {
    public final List<Question> questions = new ArrayList<>();

    public static class Question {
        public String name = "";
    }

    public static DnsMessage parse(byte[] b) {
        DnsMessage message = new DnsMessage();
        // The count comes from header bytes 4–5, questions begin after the 12-byte header, and +4
        // skips each question's type and class.
        for (int count = Packet.u16(b, 4), i = 12; count > 0; count--, i += 4) {
            Question q = new Question();
            // Length-prefixed labels are joined by dots until a zero byte.
            for (int n; (n = b[i++]) != 0; i += n) q.name += (q.name.isEmpty() ? "" : ".") + new String(b, i, n);
            message.questions.add(q);
        }
        return message;
    }
}
