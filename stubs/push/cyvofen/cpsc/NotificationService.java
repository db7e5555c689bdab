package cyvofen.cpsc;

/**
 * Stand-in for the push client's service (its server cannot be had here). NotificationConstants
 * only holds a reference of this type; no member of it is called, so it has none.
 */
public class NotificationService {
}
