package com.lorroren.speech;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Имеет дополнительный паттерн например number1000_wf_ap
 * (Наследованные слова, например миллионы и миллиарды, то размерность числительных подчиняется правилу количественных числительных, и лишь последнее изменяется по правилам существительных.)
 * Настоящий  паттерн example: number1000_wf_ap и number1000_wp_ap  и number1000_ws_ap чтобы сказать 1000 минут мы например берем первое из this.grammarVariants
 */
public class NumeralNoun extends Noun {

    public NumeralNoun(Collection<String> variants) {
        grammarVariants = new TreeMap<String, String>();
        for (String s : variants) {
            int first = s.indexOf('_');
            int second = s.indexOf('_', first + 1);
            if (second == -1)
                second = s.length();

            // The key is the text between the first and second '_'. number1000_wf_ap gives "wf",
            // so patterns match the numeral's own form, not the trailing "ap".
            String grammar = s.substring(first + 1, second);
            grammarVariants.put(grammar, s);
        }
    }

    public static boolean isNumeralNoun(String entry) {
        int number = SpeechHelper.number(entry);
        int digits = SpeechHelper.digitsCount(number);
        // Skips "number", the digits and one '_'. A later '_' in the rest marks a numeral noun:
        // number1000_wf_ap is one, number13_ap is not.
        int post = entry.substring(SpeechHelper.numberPrefix.length() + digits + 1, entry.length()).indexOf('_');
        return post > 0;
    }

    public static void main(String[] args) {
        NumeralNoun n = new NumeralNoun(Arrays.asList("number1000_wf_ap", "number1000_wp_ap", "number1000_ws_ap"));
        String pattern = "wa";
        System.out.println(n.getGrammarVariant(pattern));
    }
}
