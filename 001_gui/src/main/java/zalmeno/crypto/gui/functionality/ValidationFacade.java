/*
 * Builds one shared Validator on a background thread and hands it to the static validation
 * methods. loadValidator submits the build task once, and every public method goes through
 * getValidator, which waits for that task and returns its result. The task also stores the config
 * in a static field that getValidatorConfig reads. A build failure is logged inside the task, so
 * callers get a null Validator, which the verify methods turn into an ExecutionException.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.rootupdater.CertDBLoader;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.actalis.ellips.capi.certdb.CertDBException;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ValidationFacade
{

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final Object lock = new Object();
    /**
     * A single worker thread that is shut down right after the one build task is submitted, so it
     * can never run a second build.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static Future<Validator> validatorFuture;
    private static ValidatorConfig validatorConfig;

    /**
     * Read only inside the build task when a CapiException occurs, so a loader set after that
     * point is not used for the retry.
     */
    private static CertDBLoader certDBLoader;

    public static void loadValidator()
    {
	synchronized( lock )
	{
	    // Repeat calls return here because validatorFuture stays set even when the task yielded
	    // null, so a failed build is not retried in this process.
	    if (validatorFuture != null)
	    {
		return;
	    }

	    validatorFuture = executor.submit(() ->
	    {
		try
		{
		    validatorConfig = GUIUtils.getValidatorConfig();
		    // set proxy authenticator
		    validatorConfig.setProxyAuthenticator( ClientProperties.getInstance().getNetworkConfig().getProxyauthenticator() );
		    validatorConfig.setNetConfiguration( ClientProperties.getInstance().getNetworkConfig() );
		    Validator validator = null;
		    try
		    {
			validator = new Validator( validatorConfig, logger );
		    }
		    catch (CapiException e)
		    {
			// A retry happens only when the cause is a CertDBException and a loader is set, and it
			// happens once, after reloading the cert DB. Any other failure goes to the catch below,
			// which logs it and leaves validator null.
			if (certDBLoader != null && e.getCause() != null && e.getCause() instanceof CertDBException)
			{
			    certDBLoader.reloadOnCorrupted();
			    // If this second attempt throws, the outer catch logs it and the task returns
			    // null.
			    validator = new Validator( validatorConfig, logger );
			}
			else
			{
			    throw e;
			}
		    }
		    return validator;
		}
		catch (Throwable e)
		{
		    logger.error( e.getMessage(), e );
		}
		return null;
	    });

	    // shutdown lets the submitted task finish but rejects any further submission.
	    executor.shutdown();
	}
    }

    public static void setCertDBLoader(CertDBLoader certDBLoader)
    {
	ValidationFacade.certDBLoader = certDBLoader;
    }

    public static ValidatorConfig getValidatorConfig() throws InterruptedException, ExecutionException
    {
	// Waits for the build task, which is what assigns validatorConfig; the value can still be null
	// if GUIUtils.getValidatorConfig threw.
	getValidator();
	return validatorConfig;
    }

    public static ValidatedCertificate verifyCertificate(Certificate certificate, ValidationProfile validationProfile, ValidationDate date) throws InterruptedException, ExecutionException
    {
	Validator v = getValidator();
	if (v == null)
	{
	    // The build task catches its own errors and returns null, so this is where a failed build
	    // reaches the caller.
	    throw new ExecutionException( "can not retrieve validator, see log for more details", null );
	}
	return v.validate( certificate, validationProfile, date );
    }

    public static ValidatedDocument verifyDocument(InputHandler inputHandler, ValidationProfile validationProfile, ValidationDate date, EventHandlerSelector feh) throws InterruptedException, ExecutionException
    {
	Validator v = getValidator();
	if (v == null)
	{
	    throw new ExecutionException( "can not retrieve validator, see log for more details", null );
	}
	return v.validate( inputHandler, validationProfile, date, feh );
    }

    public static ValidatedDocument verifyTransientDocument(TransientDocument transientDocument, ValidationProfile validationProfile, ValidationDate date) throws InterruptedException, ExecutionException
    {
	Validator v = getValidator();
	if (v == null)
	{
	    throw new ExecutionException( "can not retrieve validator, see log for more details", null );
	}
	return v.validate( transientDocument, validationProfile, date );
    }

    public static void updateValidationDate(ValidatedDocument document, ValidationProfile validationProfile, ValidationDate date) throws InterruptedException, ExecutionException
    {
	Validator v = getValidator();
	if (v == null)
	{
	    throw new ExecutionException( "can not retrieve validator, see log for more details", null );
	}
	v.updateValidationDate( document, validationProfile, date );
    }

    private static Validator getValidator() throws ExecutionException, InterruptedException
    {
	if (validatorFuture == null)
	{
	    loadValidator();
	}
	// Polls every 300 ms until the task ends, and an interrupt during the sleep propagates as
	// InterruptedException. get then returns the Validator or null; because the task catches
	// Throwable, null is the usual failure result rather than an exception from get.
	while (!validatorFuture.isDone())
	{
	    Thread.sleep( 300 );
	}
	return validatorFuture.get();
    }
}
