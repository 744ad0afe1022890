package com.lorroren.speech;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Содержит варианты произношения для конкретного числа, т.е. number26
 */
public class NumberVariants {
    /**
     * Keyed by the text after the last '_', so number1000_wf_ap and number1000_ws_ap share the key
     * "ap" and only the last one added is kept.
     */
    private Map<String, String> numberVariants;

    /**
     * number13_ap
     */
    public NumberVariants(String variant) {
        this.numberVariants = new TreeMap<String, String>();
        int last = variant.lastIndexOf('_');
        String grammar = variant.substring(last + 1);
        numberVariants.put(grammar, variant);
    }

    /**
     * Пример: number1_mf number1_ms, тогда будет содержать "1" с паттернами mf и ms
     */
    public NumberVariants(Collection<String> variants) {
        this.numberVariants = new TreeMap<String, String>();
        for (String s : variants) {
            int last = s.lastIndexOf('_');
            String pattern = s.substring(last + 1);
            numberVariants.put(pattern, s);
        }
    }

    /**
     * Старался получить максимально подходящие паттерны для числа 13 number13_ap по таким же паттренам для noun
     * Например не подходит noun, у которого каждое число имеет только 1 паттерн, например number13_mf для noun=ls
     * Возвращает два значения, например [0]=number13_ap [1]=minute_mp, или null, если ничего не подходит
     */
    public String[] getNounAmount(Noun noun) {
        // Tries this number's keys in sorted order and pairs the first one the noun accepts with
        // that noun variant. For example, number4_af with a noun holding wf, wp and ws gives
        // [number4_af, number1000_wf_ap].
        for (Map.Entry<String, String> e : numberVariants.entrySet()) {
            String nounVariant = noun.getGrammarVariant(e.getKey());
            if (nounVariant != null) {
                return new String[]{e.getValue(), nounVariant};
            }
        }

        return null;
    }


    public static void main(String[] args) {
        NumberVariants nv = new NumberVariants("number13_ap");
        Noun n = new Noun(Arrays.asList("minute_mf", "minute_mp", "minute_ms"));

        for (String s : nv.getNounAmount(n)) {
            System.out.println(s);
        }
    }
}
