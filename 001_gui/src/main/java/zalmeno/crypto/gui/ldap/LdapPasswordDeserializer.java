/*
 * Jackson deserializer that decrypts a stored LDAP password string with SecretStore. It uses the
 * same user name and key string as LdapPasswordSerializer, so values written by that serializer
 * read back as plain text.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import zalmeno.crypto.gui.utils.Constants;

import java.io.IOException;

import secretstoreutils.SecretStore;

public class LdapPasswordDeserializer extends JsonDeserializer<String>
{
    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
	return SecretStore.DecryptByPassword( Constants.USER_NAME, "<LDAP_PASSWORD_KEY>", p.getText() );
    }
}
