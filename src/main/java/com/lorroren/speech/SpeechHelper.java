/*
 * Turns an amount and a noun into the ordered list of recorded entries that say it. The
 * constructor builds a NumberVariants for each number and a NumeralNoun for each number whose
 * entry has a second underscore. It builds a Noun for each word before the first underscore.
 * getSpeaches splits the amount by the numeral nouns, largest first, into Speech parts. Each
 * Speech breaks its number by place value into numbers that have entries and pairs them with a
 * noun form by pattern.
 */
package com.lorroren.speech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SpeechHelper {
    static final String numberPrefix = "number";
    static final char separator = '_';

    /**
     * Keyed by the number in an entry, e.g. number13_ap under 13.
     */
    private Map<Integer, NumberVariants> variants;
    /**
     * Holds only numbers whose first entry has a form after a second underscore, like
     * number1000_wf_ap; getSpeaches uses these as counting words.
     */
    private Map<Integer, NumeralNoun> numerals;
    private Map<String, Noun> nouns;

    public SpeechHelper(Collection<String> entries) {
        Map<Integer, List<String>> nums = new TreeMap<Integer, List<String>>();
        Map<String, List<String>> words = new TreeMap<String, List<String>>();

        for (String entry : entries) {
            if (entry.startsWith(numberPrefix)) {
                int num = number(entry);
                List<String> nu = nums.get(num);
                if (nu == null) {
                    nums.put(num, nu = new LinkedList<String>());
                }
                nu.add(entry);
                continue;
            }

            int index = entry.indexOf(separator);

            // Entries that are neither numbers nor contain an underscore are dropped.
            if (index < 0)
                continue;

            String key = entry.substring(0, index);
            List<String> wd = words.get(key);
            if (wd == null) {
                words.put(key, wd = new LinkedList<String>());
            }
            wd.add(entry);
        }

        this.variants = new TreeMap<Integer, NumberVariants>();
        this.numerals = new TreeMap<Integer, NumeralNoun>();
        this.nouns = new TreeMap<String, Noun>();

        for (Map.Entry<Integer, List<String>> e : nums.entrySet()) {
            variants.put(e.getKey(), new NumberVariants(e.getValue()));
            // Only the first entry of each number decides whether all of them form a numeral noun.
            if (NumeralNoun.isNumeralNoun(e.getValue().get(0)))
                numerals.put(e.getKey(), new NumeralNoun(e.getValue()));
        }

        for (Map.Entry<String, List<String>> e : words.entrySet()) {
            nouns.put(e.getKey(), new Noun(e.getValue()));
        }
    }

    public List<String> getNounAmount(int amount, String noun) {
        Noun n = nouns.get(noun);
        LinkedList<String> frases = new LinkedList<String>();

        Collection<Speech> speaches = getSpeaches(amount, n);

        for (Speech speach : speaches) {
            frases.addAll(speach.getNounAmount());
        }

        return frases;
    }

    /**
     * @param entry - пример number13_ap
     */
    static int number(String entry) {
        // number13_ap gives the text between the prefix and the first underscore, 13; an entry
        // without an underscore makes substring throw.
        int ind = entry.indexOf(separator);
        String sub = entry.substring(numberPrefix.length(), ind);
        return Integer.parseInt(sub);
    }

    static int digitsCount(int number) {
        int digits = 1;
        // Zero gives 1 digit and 4200 gives 4.
        while ((number = number /10 ) > 0) {
            digits++;
        }
        return digits;
    }

    Collection<Speech> getSpeaches(int amount, Noun noun) {
        //-- find correct combination and translate it to a list of Speeches
        LinkedList<Speech> speeches = new LinkedList<Speech>();
        // Reversing the TreeMap entries visits the largest numeral first.
        List<Map.Entry<Integer, NumeralNoun>> numerals2 = new ArrayList<Map.Entry<Integer, NumeralNoun>>(this.numerals.entrySet());
        Collections.reverse(numerals2);
        for (Map.Entry<Integer, NumeralNoun> e : numerals2) {
            // The test is strictly greater, so an amount equal to a numeral, like 1000, stays
            // whole and is said with the noun. For 4200 with 1000 this adds Speech(4, thousand)
            // and leaves 200.
            if (amount > e.getKey()) {
                speeches.add(new Speech(amount / e.getKey(), e.getValue()));
                amount %= e.getKey();
            }
        }

        // The remainder is always said with the requested noun, even when it is zero.
        speeches.add(new Speech(amount, noun));

        return speeches;
    }

    public static void main(String[] args) {
        SpeechHelper helper = new SpeechHelper(Arrays.asList("number1_ms", "number1_ws", "number10_ap",
                "number100_ap", "number1000_wf_ap", "number1000_wp_ap", "number1000_ws_ap",
                "number11_ap","number12_ap","number13_ap","number14_ap","number15_ap","number16_ap","number17_ap",
                "number18_ap","number19_ap","number2_mf","number2_wf","number20_ap","number200_ap","number3_af",
                "number30_ap","number300_ap","number4_af","number40_ap","number400_ap","number5_ap","number50_ap",
                "number500_ap","number6_ap","number60_ap","number600_ap","number7_ap","number70_ap","number700_ap",
                "number8_ap","number80_ap","number800_ap","number9_ap","number90_ap","number900_ap","minute_mf",
                "minute_mp","minute_ms"));

        // With the entries above this prints number4_af, number1000_wf_ap, number200_ap and
        // minute_mp. The 4 supplies pattern af, which matches wf, and 200 supplies ap, which
        // matches minute_mp.
        int number = 4200;

        System.out.println(number + "minute");
        System.out.print("Records : ");

        for (String part : helper.getNounAmount(number, "minute")) {
            System.out.print("[" + part + "]");
        }

    }

    protected class Speech {
        int number;
        Noun noun;

        public Speech(int number, Noun noun) {
            this.number = number;
            this.noun = noun;
        }

        public List<String> getNounAmount() {

            int number = this.number;

            LinkedList<NumberVariants> sequence = new LinkedList<NumberVariants>();

            int digits = SpeechHelper.digitsCount(number);
            // div becomes ten to the power of the digit count minus one, e.g. 1000 for 4200.
            int div = 1;
            while (--digits > 0)
                div *= 10;

            // head serves only to recognise an unsayable zero; the loop below reassigns it.
            NumberVariants head = variants.get(number);
            NumberVariants tail;

            // A zero the entries can't say, such as what is left of 2000 after the thousands,
            // adds nothing.
            if (head == null && number == 0)
                return new LinkedList<String>();

            // split the number by place value until the rest is a known number
            while ((tail = variants.get(number)) == null) {
                // For 23 without its own entry, base 20 is added, number becomes 3 and div 1, and
                // the loop ends once 3 has an entry.
                int base = number / div * div;
                head = variants.get(base);
                sequence.add(head);
                number %= div;
                div /= 10;
            }

            sequence.add(tail);

            LinkedList<String> result = new LinkedList<String>();

            for (NumberVariants v : sequence) {
                String[] pair = v.getNounAmount(noun);
                result.add(pair[0]);
                // Only the last part is followed by the noun form, which is matched against that
                // part's pattern.
                if (v == tail)
                    result.add(pair[1]);
            }

            return result;
        }
    }
}
