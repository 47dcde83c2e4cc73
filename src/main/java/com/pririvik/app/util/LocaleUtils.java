/*
 * Builds the list of countries from the ISO country codes, with English display names, and caches
 * it in a static field. The lookups by name, by code and for the name list fill that cache lazily
 * and then scan it. On request, a second list is built whose titles include phone codes taken from
 * the application's reversed phone-code map. That list is returned but not cached.
 */
package com.pririvik.app.util;

import android.support.annotation.Nullable;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.dto.CountryDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleUtils {

    /**
     * Built lazily, and replaced on every getCountries(true) call.
     */
    private static List<CountryDto> countries;

    public static List<CountryDto> getCountries() {
        return getCountries(false);
    }

    public static List<CountryDto> getCountries(boolean addCountryCode) {
        // With addCountryCode true, both lists are rebuilt on each call, and the plain cached list
        // is refreshed as well.
        if (countries == null || addCountryCode) {
            List<String> countryCodes = Arrays.asList(Locale.getISOCountries());

            countries = new ArrayList<>(countryCodes.size());

            List<CountryDto> countriesWithPhoneCode = null;

            if (addCountryCode) {
                countriesWithPhoneCode = new ArrayList<>(countryCodes.size());
            }

            for (int i = 0; i < countryCodes.size(); i++) {
                Locale locale = new Locale("", countryCodes.get(i));
                String code = locale.getCountry();
                // Names come from Locale.US whatever the device locale is, so the name lookups
                // below expect English names.
                String title = locale.getDisplayCountry(Locale.US);

                countries.add(new CountryDto(code, title));

                //  collect information to create the countries with the phone codes
                if(addCountryCode) {

                    Integer phoneCode = PririvikApplication.getCountryPhoneCodesReversed().get(code);

                    if (phoneCode != null) {
                        // A title "Foo" with phone code 44 becomes "Foo (+44)"; codes with no
                        // entry keep the bare name.
                        title += " (+" + phoneCode + ")";
                    }

                    countriesWithPhoneCode.add(new CountryDto(code, title));
                }
            }

            // Sorting follows CountryDto's natural ordering.
            Collections.sort(countries);

            if (addCountryCode) {

                Collections.sort(countriesWithPhoneCode);

                return countriesWithPhoneCode;
            }
        }

        // This is the cached instance itself, so any change a caller makes to it affects the
        // lookups that follow.
        return countries;
    }

    @Nullable
    public static String getCountryCode(String country) {

        // Fills the cache on first use, so the loop below always has a list.
        if(countries == null) {
            getCountries();
        }

        if(Utils.isNotEmpty(country)) {
            // The scan is linear and ignores case, and the first matching name wins; an empty
            // input returns null.
            for (int i = 0; i < countries.size(); i++) {
                if (country.equalsIgnoreCase(countries.get(i).name)) {
                    return countries.get(i).code;
                }
            }
        }

        return null;
    }

    @Nullable
    public static String getCountryName(String countryCode) {

        if(countries == null) {
            getCountries();
        }

        if(Utils.isNotEmpty(countryCode)) {
            for (int i = 0; i < countries.size(); i++) {
                if (countryCode.equalsIgnoreCase(countries.get(i).code)) {
                    return countries.get(i).name;
                }
            }
        }

        return null;
    }


    public static List<String> getCountryNames() {

        if(countries == null) {
            getCountries();
        }

        // A fresh list, in the same sorted order as the cache.
        List<String> countryNames = new ArrayList<>();

        for (int i = 0; i < countries.size(); i++) {
            countryNames.add(countries.get(i).name);
        }

        return countryNames;
    }
}
