package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * One LDAP directory used to search recipient certificates. Stored as an element of the JSON list
 * in ldap.data by LdapEndPointLoader; the password is written encrypted.
 */
public class LdapEndPoint
{
    private String name;
    /**
     * An ldap://host:port address.
     */
    private String url;
    private String base;
    /**
     * User name and password may be null or empty, which means an anonymous bind.
     */
    private String userName;
    @JsonSerialize(using = LdapPasswordSerializer.class)
    @JsonDeserialize(using = LdapPasswordDeserializer.class)
    private String password;

    /**
     * Used by Jackson when the list is read back.
     */
    public LdapEndPoint()
    {
    }

    public LdapEndPoint(String name, String url, String base, String userName, String password)
    {
	this.name = name;
	this.url = url;
	this.base = base;
	this.userName = userName;
	this.password = password;
    }

    public String getName()
    {
	return name;
    }

    public void setName(String name)
    {
	this.name = name;
    }

    public String getUrl()
    {
	return url;
    }

    public void setUrl(String url)
    {
	this.url = url;
    }

    public String getBase()
    {
	return base;
    }

    public void setBase(String base)
    {
	this.base = base;
    }

    public String getUserName()
    {
	return userName;
    }

    public void setUserName(String userName)
    {
	this.userName = userName;
    }

    public String getPassword()
    {
	return password;
    }

    public void setPassword(String password)
    {
	this.password = password;
    }
}
