/*
 * Matches values against a wildcard pattern through WildcardFilter. Two items conflict only when
 * their pattern text is identical, and they are ordered by plain string comparison of the
 * patterns.
 */
package meldevel.gateway.core.handlers.route;

import com.meldevel.util.WildcardFilter;

public class WildCardItem implements RouteItem
{

    private final String value;

    public WildCardItem(String value)
    {
        this.value = value;
    }

    @Override
    public boolean match(String value)
    {
        // The stored pattern is the first argument and the incoming value is the second.
        return WildcardFilter.match(this.value, value);
    }

    @Override
    public boolean isConflict(RouteItem otherItem)
    {
        if (otherItem == null)
        {
            return false;
        }
        if (!(otherItem instanceof WildCardItem))
        {
            return false;
        }
        // Only identical pattern text counts as a conflict; differing patterns never conflict,
        // even if both would match the same value.
        return value.equals(((WildCardItem) otherItem).value);
    }

    @Override
    public int compare(RouteItem otherItem)
    {
        if (otherItem == null)
        {
            return 0;
        }
        if (!(otherItem instanceof WildCardItem))
        {
            return 0;
        }
        // Lexicographic order of the pattern text, e.g. "abc" before "abd".
        return value.compareTo(((WildCardItem) otherItem).value);
    }

}
