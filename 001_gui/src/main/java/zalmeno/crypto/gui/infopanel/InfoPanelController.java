/*
 * Builds an information panel in the desktop view's DOM showing the Java version, the operating
 * system, and the application version and build passed in. The constructor creates every element
 * under one main container and wires the menu bar's exit button and the Esc key to closing.
 * remove() discards the whole tree by removing that container. Closing runs the callback
 * registered through onClose, if there is one.
 */
package zalmeno.crypto.gui.infopanel;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

public class InfoPanelController extends ClosablePanel
{

    private DivContainer mainContainer;
    private DivContainer infoPanel;
    private DivContainer infoFirstColumn;
    private DivContainer infoJavaVersionLabel;
    private DivContainer infoJavaVersionValue;
    private DivContainer infoOSLabel;
    private DivContainer infoOSValue;

    private DivContainer infoSecondColumn;
    private DivContainer infoVersionLabel;
    private DivContainer infoVersionValue;
    private DivContainer infoBuildLabel;
    private DivContainer infoBuildValue;

    private CGMenuBar menuBar;

    /**
     * Message bundle for the field labels and the menu title, shared by all panels.
     */
    private static final I18N i18n = I18N.getInstance( "zalmeno/crypto/gui/theme/i18n/i18n" );

    public InfoPanelController(DivContainer parent, String version, String build, View view)
    {
	// The main container, spacer, window area and menu bar are created while the view buffers; the
	// logo images and both info columns are added after stopBuffering.
	view.startBuffering();

	mainContainer = new DivContainer( "infoPanel_mainContainer", parent, view );
	mainContainer.addClass( "infoPanel_mainContainer" );

	DivContainer dummy = new DivContainer( "infoPanel_dummy", mainContainer, view );
	dummy.addClass( "dummy" );

	infoPanel = new DivContainer( "infoPanel", mainContainer, view );
	infoPanel.addClass( "infoPanel" );

	DivContainer windowArea = new DivContainer( "infoPanel_windowArea", infoPanel, view );
	windowArea.addClass( "infoPanel_windowArea" );

	menuBar = CGMenuBar.getMinimalMenuBarBuilder()
		.setAppTitle( i18n.get( "menu_bar_info" ) )
		.setIsMaximizable( false )
		.setIsMinimizable( false )
		.setParent( infoPanel )
		.setView( view ).setOnExitClick( event -> {
		    // onClose is the inherited field set by onClose(Runnable); when none was registered,
		    // the exit click only closes the menu bar.
		    menuBar.close();
		    if (onClose != null)
		    {
			onClose.run();
		    }
		} ).build();

	view.stopBuffering();

	Image imageLogo = new Image( "infoPanel_mainImage", infoPanel, view );

	imageLogo.setSource( ImageHandler.retrieveBase64Image( "splashImage.png" ) );
	imageLogo.addClass( "infoPanel_mainImage" );

	Image pageLogo = new Image( "infoPanel_mainPageLogo", infoPanel, view );

	pageLogo.setSource( ImageHandler.retrieveBase64Image( "splashImageLogo.png" ) );
	pageLogo.addClass( "infoPanel_mainImageLogo" );

	infoFirstColumn = new DivContainer( "infoPanel_infoFirstColumn", infoPanel, view );
	infoFirstColumn.addClass( "infoPanel_infoFirstColumn" );

	infoJavaVersionLabel = new DivContainer( "infoPanel_infoJavaVersionLabel", infoFirstColumn, view );
	infoJavaVersionLabel.setInnerHTML( i18n.get( "infoPanel_infoJavaVersionLabel" ) );
	infoJavaVersionLabel.addClass( "infoPanel_label" );

	infoJavaVersionValue = new DivContainer( "infoPanel_infoJavaVersionValue", infoFirstColumn, view );
	infoJavaVersionValue.setInnerHTML( System.getProperty( "java.version" ) );

	infoOSLabel = new DivContainer( "infoPanel_infoOSLabel", infoFirstColumn, view );
	infoOSLabel.setInnerHTML( i18n.get( "infoPanel_infoOSLabel" ) );
	infoOSLabel.addClass( "infoPanel_label" );

	infoOSValue = new DivContainer( "infoPanel_infoOSValue", infoFirstColumn, view );
	// For example, os.name Linux and os.version 5.15 give "Linux 5.15".
	infoOSValue.setInnerHTML( System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) );

	infoSecondColumn = new DivContainer( "infoPanel_infoSecondColumn", infoPanel, view );
	infoSecondColumn.addClass( "infoPanel_infoSecondColumn" );

	infoVersionLabel = new DivContainer( "infoPanel_infoVersionLabel", infoSecondColumn, view );
	infoVersionLabel.addClass( "infoPanel_label" );
	infoVersionLabel.setInnerHTML( i18n.get( "infoPanel_infoVersionLabel" ) );

	infoVersionValue = new DivContainer( "infoPanel_infoVersionValue", infoSecondColumn, view );
	// The suffix is added only when IS_BETA reads exactly "true", and a missing property falls
	// back to "false". For example, version 2.1 shows as "2.1" or as "2.1 BETA".
	if (ClientProperties.getInstance().get( AppProperties.IS_BETA, "false" ).equals( "true" ))
	{
	    infoVersionValue.setInnerHTML( version + " BETA" );
	}
	else
	{
	    infoVersionValue.setInnerHTML( version );
	}

	infoBuildLabel = new DivContainer( "infoPanel_infoBuildLabel", infoSecondColumn, view );
	infoBuildLabel.setInnerHTML( i18n.get( "infoPanel_infoBuildValue" ) );
	infoBuildLabel.addClass( "infoPanel_label" );

	infoBuildValue = new DivContainer( "infoPanel_infoBuildValue", infoSecondColumn, view );
	infoBuildValue.setInnerHTML( build );

	// Focus goes to the main container, which is the element the inherited closeOnEsc handler
	// listens on for key presses.
	mainContainer.focus();
	mainContainer.onKeyPress( closeOnEsc );
    }

    @Override
    protected void finalize() throws Throwable {
	super.finalize();
    }

    @Override
    protected void closeInternal() {}

    @Override
    public void onClose(Runnable onClose)
    {
	this.onClose = onClose;
    }

    public void remove()
    {
	// Every element built in the constructor sits under mainContainer, so removing it takes down
	// the whole panel.
	mainContainer.remove();
    }
}
