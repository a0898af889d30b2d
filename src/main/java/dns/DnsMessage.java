package dns;

import java.util.ArrayList;
import java.util.List;

import packet.Packet;

// A DNS message, read as far as its questions.
public class DnsMessage {
    public final List<Question> questions = new ArrayList<>();

    public static class Question {
        public String name;
    }

    public static DnsMessage parse(byte[] b) {
        DnsMessage message = new DnsMessage();
        try {
            for (int count = Packet.u16(b, 4), i = 12; count > 0; count--, i += 4) {
                Question q = new Question();
                q.name = "";
                for (int n; (n = b[i++]) != 0; i += n) {
                    if (n < 0 || n > 63) throw new IllegalArgumentException("compressed question name");
                    q.name += (q.name.isEmpty() ? "" : ".") + new String(b, i, n);
                }
                if (i + 4 > b.length) throw new IllegalArgumentException("truncated DNS question");
                message.questions.add(q);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("truncated DNS message", e);
        }
        return message;
    }
}
