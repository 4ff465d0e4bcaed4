/*
 * Searches an LDAP directory for entries matching an e-mail, a name or both, and returns their
 * binary user certificates tagged as coming from LDAP. find builds the client from the endpoint,
 * assembles an AND filter from the escaped inputs and converts each returned entry. Every failure
 * is logged, so the result is a list that may be empty but is never null.
 */
package zalmeno.crypto.gui.ldap;

import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.ldap.LdapClient;
import it.actalis.ellips.capi.ldap.LdapEntry;
import it.actalis.ellips.capi.ldap.LdapException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class LdapCertificateFinder
{
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger( Constants.CAPI_LOGGER_NAME );

    public static List<SourcedCertificate> find(LdapEndPoint ldapEndPoint, String name, String email)
    {
	List<SourcedCertificate> ldapCertificates = new ArrayList<>();
	try
	{
	    URI uri = new URI( ldapEndPoint.getUrl() );

	    LdapClient ldapClient;
	    // Credentials are used only when both the user name and the password are non-empty;
	    // otherwise the other constructor gets the base DN and 5000 directly. A URL without a port
	    // gives -1 from getPort.
	    if (ldapEndPoint.getUserName() != null && ! ldapEndPoint.getUserName().isEmpty() && ldapEndPoint.getPassword() != null && ! ldapEndPoint.getPassword().isEmpty())
	    {
		ldapClient = new LdapClient( uri.getHost(), uri.getPort(), ldapEndPoint.getUserName(), ldapEndPoint.getPassword(), ClientProperties.getInstance().getNetworkConfig() );
		ldapClient.setBaseDN( ldapEndPoint.getBase() );
	    }
	    else
	    {
		ldapClient = new LdapClient( uri.getHost(), uri.getPort(), ldapEndPoint.getBase(), 5000, ClientProperties.getInstance().getNetworkConfig() );
	    }

	    StringBuilder filterBuilder = new StringBuilder( "(&" );
	    if (email != null && ! email.equals( "" ))
	    {
		filterBuilder.append( "(mail=" ).append( escapeFilterValue( email ) ).append( ")" );
	    }
	    if (name != null && ! name.equals( "" ))
	    {
		filterBuilder.append( "(cn=" ).append( escapeFilterValue( name ) ).append( "\\/*)" );
	    }

	    if (filterBuilder.toString().equals( "(&" ))
	    {
		filterBuilder.append( "(cn=*\\/*))" );
	    }
	    else
	    {
		filterBuilder.append( ")" );
	    }
	    LdapEntry[] entries = ldapClient.advSearchEntries( filterBuilder.toString(), 30 );
	    for (LdapEntry entry : entries)
	    {
		try
		{
		    // An entry that fails here is logged and skipped, so one bad entry does not discard
		    // the rest.
		    byte[] bin = entry.getBinAttribute( "userCertificate;binary" );
		    ldapCertificates.add( new SourcedCertificate( bin, SourcedCertificate.CertificateSource.LDAP ) );
		}
		catch (CapiException | LdapException e)
		{
		    logger.error( e.getMessage(), e );
		}
	    }
	}
	catch (LdapException | URISyntaxException e)
	{
	    logger.error( e.getMessage(), e );
	}
	return ldapCertificates;
    }

    // Escapes filter special characters (RFC 4515), keeping '*' so wildcard searches still work
    private static String escapeFilterValue(String value)
    {
	StringBuilder escaped = new StringBuilder();
	// For example, Rossi (dev) becomes Rossi \28dev\29.
	for (char ch : value.toCharArray())
	{
	    switch (ch)
	    {
		case '\\':
		    escaped.append( "\\5c" );
		    break;
		case '(':
		    escaped.append( "\\28" );
		    break;
		case ')':
		    escaped.append( "\\29" );
		    break;
		case '\0':
		    escaped.append( "\\00" );
		    break;
		default:
		    escaped.append( ch );
	    }
	}
	return escaped.toString();
    }
}
