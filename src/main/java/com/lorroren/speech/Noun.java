/*
 * Stores a word's grammatical forms keyed by the suffix after the last underscore, and returns the
 * first form, in key order, that matches a pattern position by position, where 'a' accepts any
 * character.
 */
package com.lorroren.speech;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class Noun {

    protected static final char blank = 'a'; //-- used for 'a'ny number

    protected Noun() {

    }

    /**
     * Пример. Передается minute_mf minute_mp minute_ms
     */
    public Noun(Collection<String> variants) {
        grammarVariants = new TreeMap<String, String>();
        for (String s : variants) {
            // Without an underscore lastIndexOf gives -1, so the whole string becomes the key.
            int last = s.lastIndexOf('_');
            String grammar = s.substring(last + 1);
            grammarVariants.put(grammar, s);
        }
    }

    protected Map<String, String> grammarVariants;

    public String getGrammarVariant(String pattern) {
        int length = pattern.length();
        int last = length - 1;
        for (Map.Entry<String, String> e : grammarVariants.entrySet()) {
            for (int i = 0; i < length; i++) {
                // A key shorter than the pattern makes charAt throw; an empty pattern runs no
                // iteration and yields null.
                if (!mathes(e.getKey(), pattern.charAt(i), i))
                    break;
                if (i == last) {
                    return e.getValue();
                }
            }
        }

        return null;
    }

    private boolean mathes(String key, char template, int index) {
        char c = key.charAt(index);
        return template == blank || template == c;
    }

    public static void main(String[] args) {
        Noun n = new Noun(Arrays.asList("minute_mf", "minute_mp", "minute_ms"));

        // Pattern "ap" rejects minute_mf because 'p' differs from 'f', then returns minute_mp.
        String pattern = "ap";
        System.out.println(n.getGrammarVariant(pattern));
    }
}
