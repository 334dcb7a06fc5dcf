// Stand-in for the ironSource Ad Quality SDK's script function base: typed access to a call's arguments.
package com.ironsource.adqualitysdk.sdk.functions;

import java.util.List;

public abstract class BaseFunction {
    public static <T> T getArgument(List<Object> args, int index, Class<T> type) {
        if (index >= args.size()) {
            return null;
        }
        return type.cast(args.get(index));
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getListArgument(List<Object> args, int index) {
        return getArgument(args, index, List.class);
    }

    public static boolean isArgumentOfType(List<Object> args, int index, Class<?> type) {
        return index < args.size() && type.isInstance(args.get(index));
    }
}
