// Stand-in for the ironSource Ad Quality SDK's script function: a named callable whose result is a script value.
package com.ironsource.adqualitysdk.sdk.functions;

import java.util.List;

public interface ScriptFunction {
    String getName();

    Value invoke(Object scope, ExecutionContext context, List<Object> args);

    final class Value {
        private final Object value;

        public Value(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public boolean isTrue() {
            return Boolean.TRUE.equals(value);
        }
    }
}
