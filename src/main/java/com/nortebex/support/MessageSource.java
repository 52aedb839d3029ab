package com.nortebex.support;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Looks message keys up in the localization resource; a key with no text is its own message
public class MessageSource {

    private static final String BUNDLE = "com.nortebex.localization.messages";

    public static String getMessage(String key, String[] params) {
        return getMessage(Locale.getDefault(), key, params);
    }

    private static String getMessage(Locale locale, String key, String[] params) {
        String text;
        try {
            text = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return params == null ? text : new MessageFormat(text, locale).format(params);
    }

    // params holds the placeholders (String[]) first
    public String loadMessage(Locale locale, int componentId, String key, Object[] params) {
        return getMessage(locale, key, (String[]) params[0]);
    }
}
