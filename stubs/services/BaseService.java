/*
 * Stand-in for the browser helper library's notification delegation service, which no registry
 * here serves. It hands on to androidx.browser's TrustedWebActivityService and keeps the verified
 * browser's token in the app's SharedPreferences.
 */
package services;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class BaseService extends TrustedWebActivityService {
    @Override
    public TokenStore getTokenStore() {
        SharedPreferences prefs = getSharedPreferences("delegation_service_token", MODE_PRIVATE);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                prefs.edit()
                        .putString("token", token == null ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP))
                        .apply();
            }

            @Override
            public Token load() {
                String stored = prefs.getString("token", null);
                return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
            }
        };
    }
}
