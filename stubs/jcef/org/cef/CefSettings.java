// Stand-in for JetBrains' JCEF: the settings Jcef sets; nothing reads them.
package org.cef;

public class CefSettings {
    public enum LogSeverity { LOGSEVERITY_DISABLE }

    public boolean persist_session_cookies;
    public LogSeverity log_severity;
}
