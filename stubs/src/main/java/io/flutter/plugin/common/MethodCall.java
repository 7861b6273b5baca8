// Stand-in for Flutter's MethodCall (the Flutter engine is not on Maven Central): a method name
// and its arguments, as the standard codec gives them.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's argument and hasArgument accessors.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
