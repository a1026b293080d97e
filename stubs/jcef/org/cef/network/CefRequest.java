// Stand-in for JetBrains' JCEF: only the transition type that onLoadStart names.
package org.cef.network;

public interface CefRequest {
    enum TransitionType {}
}
