package config;

import com.nortenex.pro.R;

// Placeholders: the art is missing.
public class NotificationIcons {
    /**
     * Both icons resolve to the same drawable.
     */
    public static final int SMALL_ICON = R.drawable.icon, ACTION_ICON = R.drawable.icon;
}
