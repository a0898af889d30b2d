package config;

import com.nortenex.pro.R;

// Blank placeholders: the art is missing.
public class NotificationIcons {
    public static final int SMALL_ICON = R.drawable.blank, ACTION_ICON = R.drawable.blank;
}
