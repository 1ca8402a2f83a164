package dev.priderix.loader.api.transform;

/**
 * Eine {@link ClassTransformer}-Patch-Methode konnte ihren Zielcode nicht
 * vorfinden.
 */
public class PatchException extends RuntimeException {

    /**
     * Unchecked, so transform can throw it without declaring it.
     */
    public PatchException(String message) {
        super(message);
    }
}
