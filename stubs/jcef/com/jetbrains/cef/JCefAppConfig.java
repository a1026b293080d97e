// Stand-in for JetBrains' JCEF (shipped only inside JetBrains' Java runtime): holds the settings and
// arguments that Jcef hands to CefApp.
package com.jetbrains.cef;

import org.cef.CefSettings;

public class JCefAppConfig {
    private static final JCefAppConfig INSTANCE = new JCefAppConfig();

    private final CefSettings cefSettings = new CefSettings();

    public static JCefAppConfig getInstance() {
        return INSTANCE;
    }

    public CefSettings getCefSettings() {
        return cefSettings;
    }

    public String[] getAppArgs() {
        return new String[0];
    }
}
