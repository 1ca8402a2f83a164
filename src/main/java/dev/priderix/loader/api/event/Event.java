package dev.priderix.loader.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Leichtgewichtiges Listener-Register. Listener sind üblicherweise eine
 * {@code @FunctionalInterface} der jeweiligen Domäne (z. B.
 * {@link ClientEvents.Tick}); der Typparameter bindet Registrierung, Entfernen
 * und Aufruf.
 *
 * <h2>Thread-Sicherheit</h2>
 * Die zugrundeliegende Liste ist {@link CopyOnWriteArrayList}: Register oder
 * Entfernen während eines laufenden {@link #invoke} mutiert keine Liste, über
 * die gerade iteriert wird, und ist somit kein Laufzeitfehler. Eine aus
 * {@link #invoke} heraus registrierte Callback nimmt erst beim <em>nächsten</em>
 * Auslösen teil.
 */
public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /** Registriert einen Listener; gibt ihn zur späteren Abmeldung zurück. */
    public T register(T listener) {
        // Null is rejected here, so invoke never hands a null listener to the call.
        listeners.add(Objects.requireNonNull(listener, "listener"));
        return listener;
    }

    /** Meldet einen Listener ab. True bei erfolgreichem Entfernen. */
    public boolean unregister(T listener) {
        // Only the first equal entry is removed; a listener registered twice runs twice and needs
        // two unregister calls.
        return listeners.remove(listener);
    }

    /** True, wenn mindestens ein Listener registriert ist. */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Löst das Ereignis aus: ruft {@code call} für jeden Listener in der
     * Registrierungs-Reihenfolge auf. Unsichere Listener müssen ihre eigenen
     * Ausnahmen behandeln; es wird kein Catch verwendet.
     */
    public void invoke(Consumer<? super T> call) {
        // Iterates a snapshot of the list. The first listener that throws stops all later
        // listeners for this firing.
        for (T listener : listeners) {
            call.accept(listener);
        }
    }
}
