/*
 * Builds a map from each two-letter ISO country code to its country name, in the device's default
 * locale.
 */
package com.daldalia.ksip.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    public static Map<String, String> getCountryNames() {
        Map<String, String> countryMap = new HashMap<>();
        String[] countries = Locale.getISOCountries();
        for (String country : countries) {
            Locale locale = new Locale("", country);
            String iso = locale.getISO3Country();
            String code = locale.getCountry();
            String name = locale.getDisplayCountry();
            // A country is left out when its three-letter code, two-letter code or display name is
            // empty; later duplicates would overwrite by code.
            if (!"".equals(iso) && !"".equals(code) && !"".equals(name)) {
                countryMap.put(code, name);
            }
        }
        return countryMap;
    }
}
