// Stand-in for NewPipe Extractor: the language and country the extractor asks in.
package org.schabi.newpipe.extractor.localization;

public class Localization {
    private final String mCountryCode, mLanguageCode;

    public Localization(String countryCode, String languageCode) {
        mCountryCode = countryCode;
        mLanguageCode = languageCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }
}
