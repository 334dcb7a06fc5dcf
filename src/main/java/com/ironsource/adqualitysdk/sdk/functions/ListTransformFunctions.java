/*
 * Provides filter, map and for-each over a list for script code, each calling a ScriptFunction
 * once per element. Argument 0 is the list and argument 1 the function. An optional
 * ExecutionContext and an optional list of extra arguments follow. The current item is passed to
 * the function ahead of those extras. Failures after the list is read are logged under the
 * context's tag, and the unchanged input list is returned. forEachItem reuses mapItems. All
 * methods advance the shared static counters.
 */
package com.ironsource.adqualitysdk.sdk.functions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ListTransformFunctions extends BaseFunction {
    // Source characters for unscrambleText
    private static char[] charTable = {};
    // Control-flow counters updated on every call
    private static int flowState = 0;
    private static int flowSeed = 1;

    // Keeps the items for which the function returns true
    public final Object filterItems(ExecutionContext context, List<Object> list) throws UnsupportedEncodingException {
        // Read outside every try block, so a failure to get the list reaches the caller instead of
        // being logged.
        List items = getArgument(list, 0, List.class);
        ScriptFunction function;
        List<Object> args;
        ExecutionContext callContext;
        Exception error;
        // Resolves the function, call context and extras. [items, fn] runs fn in the caller's
        // context with no extras. [items, fn, [x, y]] runs it in the caller's context with extras
        // x and y. [items, fn, ctx] runs it in ctx with no extras. [items, fn, ctx, [x]] runs it
        // in ctx with extra x.
        resolved: {
            useOwnContext: {
                readExtraArgs: {
                    try {
                        function = getArgument(list, 1, ScriptFunction.class);
                        args = new ArrayList<>();
                        if (list.size() <= 2) {
                            break useOwnContext;
                        }
                        if (isArgumentOfType(list, 2, ExecutionContext.class)) {
                            callContext = getArgument(list, 2, ExecutionContext.class);
                            if (list.size() > 3) {
                                break readExtraArgs;
                            }
                            break resolved;
                        }
                        // Anything at index 2 other than a context is taken as the extras list,
                        // and control then falls to the caller's own context.
                        args = getListArgument(list, 2);
                    } catch (Exception caught) {
                        error = caught;
                        ErrorLogger.logError(context.getTag(),
                                unscrambleText("",
                                false, new int[]{}).intern(), error);
                        // Any failure while reading arguments returns the input list as it was,
                        // unfiltered.
                        return items;
                    }
                    flowState = (flowSeed + 23) % 128;
                    break useOwnContext;
                }
                flowSeed = (flowState + 99) % 128;
                try {
                    // Reached only when index 2 held a context and a fourth element exists; that
                    // element supplies the extras.
                    args = getListArgument(list, 3);
                    break resolved;
                } catch (Exception caught) {
                    error = caught;
                    ErrorLogger.logError(context.getTag(),
                            unscrambleText("",
                            false, new int[]{}).intern(), error);
                    return items;
                }
            }
            callContext = context;
        }
        try {
            List results = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                // Pushing the item to the front makes it the function's first parameter, ahead of
                // the extras. Removing it afterwards lets one args list serve every call. Extras
                // [5] over items [a, b] give calls (a, 5) then (b, 5).
                args.add(0, items.get(i));
                // An item is kept only when the result's isTrue() holds, and kept items retain
                // their input order.
                if (function.invoke(callContext.getScope(), callContext, args).isTrue()) {
                    results.add(items.get(i));
                }
                args.remove(0);
            }
            return results;
        } catch (Exception caught) {
            error = caught;
        }
        // An exception from the function stops the loop and yields the original list, not the
        // partial results.
        ErrorLogger.logError(context.getTag(),
                unscrambleText("",
                false, new int[]{}).intern(), error);
        return items;
    }

    // Replaces each item with the function's result
    public final Object mapItems(ExecutionContext context, List<Object> list) throws UnsupportedEncodingException {
        List items = getArgument(list, 0, List.class);
        ScriptFunction function;
        List<Object> args;
        ExecutionContext callContext;
        Exception error;
        resolved: {
            useOwnContext: {
                try {
                    function = getArgument(list, 1, ScriptFunction.class);
                    args = new ArrayList<>();
                    if (list.size() <= 2) {
                        break useOwnContext;
                    }
                } catch (Exception caught) {
                    error = caught;
                    ErrorLogger.logError(context.getTag(),
                            unscrambleText("",
                            false, new int[]{}).intern(), error);
                    return items;
                }
                flowState = (flowSeed + 117) % 128;
                try {
                    if (!isArgumentOfType(list, 2, ExecutionContext.class)) {
                        // A non-context value at index 2 becomes the extras list, and the call
                        // runs in the caller's context.
                        args = getListArgument(list, 2);
                        break useOwnContext;
                    }
                    callContext = getArgument(list, 2, ExecutionContext.class);
                    if (list.size() <= 3) {
                        break resolved;
                    }
                } catch (Exception caught) {
                    error = caught;
                    ErrorLogger.logError(context.getTag(),
                            unscrambleText("",
                            false, new int[]{}).intern(), error);
                    return items;
                }
                flowState = (flowSeed + 113) % 128;
                try {
                    args = getListArgument(list, 3);
                    break resolved;
                } catch (Exception caught) {
                    error = caught;
                    ErrorLogger.logError(context.getTag(),
                            unscrambleText("",
                            false, new int[]{}).intern(), error);
                    return items;
                }
            }
            try {
                callContext = context;
            } catch (Exception caught) {
                error = caught;
                ErrorLogger.logError(context.getTag(),
                        unscrambleText("",
                        false, new int[]{}).intern(), error);
                return items;
            }
        }
        try {
            List results = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                args.add(0, items.get(i));
                // Each result's getValue() is stored at the item's position, so a run that
                // completes yields exactly one output per input.
                results.add(function.invoke(callContext.getScope(), callContext, args).getValue());
                args.remove(0);
            }
            return results;
        } catch (Exception caught) {
            error = caught;
        }
        ErrorLogger.logError(context.getTag(),
                unscrambleText("",
                false, new int[]{}).intern(), error);
        return items;
    }

    // Runs the function on each item and discards the results
    public final Object forEachItem(ExecutionContext context, List<Object> list) throws UnsupportedEncodingException {
        flowSeed = (flowState + 101) % 128;
        mapItems(context, list);
        flowState = (flowSeed + 5) % 128;
        return null;
    }

    /**
     * Rebuilds text from the table slice. params[0] is the start, params[1] the length, params[2]
     * a shift and params[3] a rotation. The steps run in order: a bit-driven decode when bytes
     * exist, then rotation, optional reversal and finally subtraction of the shift.
     */
    private static String unscrambleText(String text, boolean reverse, int[] params) throws UnsupportedEncodingException {
        String result;
        byte[] bytes = (byte[]) (text != null ? text.getBytes("") : text);
        // The lock serialises use of the static TextScrambler.position loop index, which every
        // call shares.
        synchronized (TextScrambler.lock) {
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(charTable, start, chars, 0, length);
            if (bytes != null) {
                char[] decoded = new char[length];
                int first = 0;
                char previous = 0;
                for (TextScrambler.position = first; TextScrambler.position < length; TextScrambler.position++) {
                    if (bytes[TextScrambler.position] == 1) {
                        // Each output is twice the source character plus the bit, minus the
                        // previous output. Source 3, bit 1 and previous 4 give 7 − 4 = 3.
                        decoded[TextScrambler.position] = (char) (((chars[TextScrambler.position] << 1) + 1) - previous);
                    } else {
                        decoded[TextScrambler.position] = (char) ((chars[TextScrambler.position] << 1) - previous);
                    }
                    previous = decoded[TextScrambler.position];
                }
                chars = decoded;
            }
            // Rotates left by rotation places. With length 5 and rotation 2, "abcde" becomes
            // "cdeab": the first two characters move to positions 3 and 4, and the rest move to
            // the front.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, chars, split, rotation);
                System.arraycopy(copy, rotation, chars, 0, split);
            }
            if (reverse) {
                char[] reversed = new char[length];
                TextScrambler.position = 0;
                while (TextScrambler.position < length) {
                    reversed[TextScrambler.position] = chars[(length - TextScrambler.position) - 1];
                    TextScrambler.position++;
                }
                chars = reversed;
            }
            if (shift > 0) {
                TextScrambler.position = 0;
                while (TextScrambler.position < length) {
                    // The shift is subtracted from every character only when it is positive.
                    chars[TextScrambler.position] = (char) (chars[TextScrambler.position] - params[2]);
                    TextScrambler.position++;
                }
            }
            result = new String(chars);
        }
        return result;
    }
}
