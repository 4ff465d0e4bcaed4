/*
 * Jackson serializer that encrypts an LDAP password with SecretStore before writing it, so the
 * JSON holds only the encrypted form; LdapPasswordDeserializer reverses it.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import zalmeno.crypto.gui.utils.Constants;

import java.io.IOException;

import secretstoreutils.SecretStore;

public class LdapPasswordSerializer extends JsonSerializer<String>
{
    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider serializers) throws IOException
    {
	gen.writeObject( SecretStore.CryptByPassword( Constants.USER_NAME, "<LDAP_PASSWORD_KEY>", value ) );
    }
}
