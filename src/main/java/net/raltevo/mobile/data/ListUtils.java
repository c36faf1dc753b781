/*
 * Generic list helpers driven by EntryClosure callbacks that act as predicate, mapper or
 * formatter. Each one walks the list in order, and only take with remove changes the source list.
 */
package net.raltevo.mobile.data;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static List<String> toString(List list) {
        List<String> result = new ArrayList<>();
        for (Object entry : list) {
            // String concatenation turns a null entry into "null" instead of throwing.
            result.add("" + entry);
        }
        return result;
    }

    public static <T> List<String> toString(List<T> list, EntryClosure<T, String> closure) {
        List<String> result = new ArrayList<>();
        // When the list fails ValidatorUtils.isTrue, the result is an empty list, not null.
        if (ValidatorUtils.isTrue(list)) {
            for (T entry : list) {
                result.add("" + closure.onEntry(entry));
            }
        }
        return result;
    }

    /**
     * Returns the first matching entry, or null when none matches.
     */
    public static <T> T find(List<T> list, EntryClosure<T, Boolean> entryClosure) {
        for (T entry : list) {
            if(entryClosure.onEntry(entry)) {
                return entry;
            }
        }
        return null;
    }

    public static <T> Integer findIndex(List<T> list, EntryClosure<T, Boolean> entryClosure) {
        for (T entry : list) {
            if(entryClosure.onEntry(entry)) {
                // The position comes from indexOf; null means nothing matched.
                return list.indexOf(entry);
            }
        }
        return null;
    }

    public static <T> Boolean exists(List<T> list, EntryClosure<T, Boolean> entryClosure) {
        for (T entry : list) {
            if(entryClosure.onEntry(entry)) {
                return true;
            }
        }
        return false;
    }


    public static <T> List<T> findAll(List<T> list, EntryClosure<T, Boolean> entryClosure) {
        List<T> result = new ArrayList<>();
        for (T entry : list) {
            if (entryClosure.onEntry(entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    public static <T> List<T> take(List<T> list, Integer number) {
        return take(list, number, false);
    }

    /**
     * With remove, entries are moved off the front of the source list, and the loop stops early
     * once the list fails ValidatorUtils.isTrue. Without remove, the first number entries are
     * copied, and number must not exceed the size.
     */
    public static <T> List<T> take(List<T> list, Integer number, Boolean remove) {
        List<T> result = new ArrayList<>();
        if (remove) {
            for (Integer i = 0; i < number && ValidatorUtils.isTrue(list); i++) {
                result.add(list.get(0));
                list.remove(0);
            }
        } else {
            for (Integer i = 0; i < number; i++) {
                result.add(list.get(i));
            }
        }
        return result;

    }

    public static <T> String join(List<T> list) {
        return join(list, ", ");
    }

    public static <T> String join(List<T> list, String seperator) {
        return join(list, seperator, new EntryClosure<T, String>() {
            @Override
            public String onEntry(T entry) {
                return entry.toString();
            }
        });
    }

    /**
     * Appends the separator after every entry but the last: [a, b, c] with "-" gives "a-b-c", and
     * an empty list gives an empty string.
     */
    public static <T> String join(List<T> list, String seperator, EntryClosure<T, String> closure) {
        StringBuilder result = new StringBuilder();
        int listSize = list.size();
        boolean isLastElemenet = false;
        for (int i = 0; i < listSize; i ++) {
            String currentString = closure.onEntry(list.get(i));
            isLastElemenet = (i+1) == listSize ? true : false;
            result.append(isLastElemenet ? currentString : currentString+seperator);
        }
        return result.toString();
    }

    /**
     * Maps each entry through the closure into a new list of the same length and order.
     */
    public static <T, E> List<T> collect(List<E> list, EntryClosure<E, T> closure) {

        List<T> result = new ArrayList<>();
        for (E entry : list) {
            result.add(closure.onEntry(entry));
        }
        return result;
    }

    /**
     * Adds as doubles starting from 0.0, so the result is always a Double. Values that fail
     * ValidatorUtils.isTrue are skipped; for example, 1 and 2.5 give 3.5.
     */
    public static <T> Number sum(List<T> list, EntryClosure<T, Number> entryClosure) {
        Number result = 0.0;
        for (T entry : list) {
            Number currentVal = entryClosure.onEntry(entry);
            if (ValidatorUtils.isTrue(currentVal)) {
                result = result.doubleValue() + currentVal.doubleValue();
            }
        }
    return result;
    }

}
