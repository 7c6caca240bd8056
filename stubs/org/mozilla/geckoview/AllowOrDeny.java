/* Stand-in for GeckoView's AllowOrDeny, so that the app's code runs without the engine. */
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
