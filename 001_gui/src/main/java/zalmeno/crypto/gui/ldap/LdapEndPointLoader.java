/*
 * Keeps the list of LDAP endpoints in memory, loaded lazily by getEndPoints from a default file
 * and a user file, both JSON. Adding and removing change only that list; saveToFile writes the
 * whole list, defaults included, to the user file. Calling load again replaces the list and drops
 * unsaved changes.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LdapEndPointLoader
{
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger( Constants.CAPI_LOGGER_NAME );
    private static final File LDAP_DATA_FILE = new File( ClientProperties.getInstance().get( AppProperties.WORK_FOLDER, "" ) + File.separator + "ldap.data" );
    private static final File DEFAULT_LDAP_DATA_FILE = new File( ClientProperties.getInstance().get( AppProperties.BASE_FOLDER, "" ) + File.separator + "ldap_def.data" );
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static
    {
	// A JSON null for a primitive field yields that field's default value instead of failing the
	// read.
	objectMapper.configure( DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false );
    }

    private static List<LdapEndPoint> ldapEndPoints;

    public static void load()
    {
	ldapEndPoints = loadFromFile();
    }

    public static List<LdapEndPoint> getEndPoints()
    {
	if (ldapEndPoints == null)
	{
	    load();
	}

	return ldapEndPoints;
    }

    /**
     * Add endpoint to the list
     *
     * @param endPoint endpoint to add
     */
    public static void addEndPoint(LdapEndPoint endPoint)
    {
	// Duplicates are not checked here; after a save and reload, entries that share a name collapse
	// to the last one read.
	getEndPoints().add( endPoint );
    }

    public static void removeEndPoint(LdapEndPoint endPoint)
    {
	if (endPoint == null)
	{
	    return;
	}
	getEndPoints().remove( endPoint );
    }

    public static void removeEndPoint(String endPointName)
    {
	if (endPointName == null || endPointName.isEmpty())
	{
	    return;
	}

	List<LdapEndPoint> endPoints = getEndPoints();

	boolean found = false;

	// Only the first endpoint with that name is removed.
	for (int i = 0; (! found) && (i < endPoints.size()); i ++)
	{
	    if (endPointName.equals( endPoints.get( i ).getName() ))
	    {
		endPoints.remove( i );
		found = true;
	    }
	}
    }

    public static void saveToFile()
    {
	try
	{
	    objectMapper.writeValue( LDAP_DATA_FILE, getEndPoints() );
	}
	catch (IOException e)
	{
	    logger.error( e.getMessage(), e );
	}
    }

    /**
     * Read list of LDAP stored endpoints from persistence
     *
     * @return endpoints list, or empty list when has error or no data in persistence exist
     */
    private static List<LdapEndPoint> loadFromFile()
    {
	Map<String, LdapEndPoint> result = new HashMap<>();

	// Defaults load first, so a user entry with the same name replaces the default one. For
	// example, defaults A and B plus a user file with B give A from the defaults and B from the
	// user file. The HashMap does not keep file order.
	if (DEFAULT_LDAP_DATA_FILE.exists())
	{
	    fromFile( DEFAULT_LDAP_DATA_FILE, result );
	}
	if (LDAP_DATA_FILE.exists())
	{
	    fromFile( LDAP_DATA_FILE, result );
	}

	// Returns a mutable ArrayList, which addEndPoint and removeEndPoint rely on.
	return new ArrayList<>( result.values() );
    }

    private static void fromFile(File file, Map<String, LdapEndPoint> result)
    {
	try
	{
	    List<LdapEndPoint> ldapEndPointList = objectMapper.readValue( file, new TypeReference<List<LdapEndPoint>>() {} );
	    for (LdapEndPoint ldapEndPoint : ldapEndPointList)
	    {
		result.put( ldapEndPoint.getName(), ldapEndPoint );
	    }

	}
	catch (IOException e)
	{
	    // A file that fails to parse adds nothing and leaves the entries already read from the
	    // other file.
	    logger.error( e.getMessage(), e );
	}
    }
}
