package be.brarivex.sign;

import be.brarivex.utils.URIUtilities;

import java.net.URI;

/**
 * Classe pour vérifier l'autorisation d'acces à un document : le document doit etre sous l'URL de base
 * donnee au constructeur.
 * Dans le cas d'un fichier, il faut que le fichier soit dans le meme repertoire ou dans un r\u00e9pertoire enfant.
 */

public class URIAccessControl {
    private URI baseURI;

    public URIAccessControl(URI baseURI) {
        this.baseURI = baseURI;
    }

    public URI getBaseURI() {
        return baseURI;
    }

    /**
     * The decision rests only on URIUtilities.isChild against the base URI fixed at construction.
     */
    public boolean canAccess(URI uri) {
        // check if in the same or in child base URI Dir
        return  isChild(uri);
    }

    private boolean isChild(URI uri) {
        return URIUtilities.isChild(baseURI, uri);
    }
}
