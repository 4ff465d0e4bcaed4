package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.model.SourcedCertificate;

import java.util.List;

/**
 * Class that stores the certificates to add and to remove.
 *
 */

public class LdapCertificateResult {

    // certificates to add
    private List<SourcedCertificate> certsToAdd;

    // certificates to remove
    private List<SourcedCertificate> certsToRemove;

    /**
     * Constructor.
     * 
     * @param certsToAdd - the list of certificates to add
     * @param certsToRemove - the list of certificates to remove
     */
    public LdapCertificateResult(List<SourcedCertificate> certsToAdd, List<SourcedCertificate> certsToRemove) {
        // Both lists are stored as passed in and returned by the getters as they are, so any
        // change to them is seen by every holder.
        this.certsToAdd = certsToAdd;
        this.certsToRemove = certsToRemove;
    }

    public List<SourcedCertificate> getCertsToAdd() {
        return certsToAdd;
    }

    public List<SourcedCertificate> getCertsToRemove() {
        return certsToRemove;
    }

}
