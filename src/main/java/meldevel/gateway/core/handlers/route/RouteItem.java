/*
 * Defines a route condition that matches a value, detects a conflict with another condition and
 * orders two conditions.
 */
package meldevel.gateway.core.handlers.route;

public interface RouteItem
{
    boolean match(String value);

    boolean isConflict(RouteItem otherItem);

    int compare(RouteItem otherItem);
}
