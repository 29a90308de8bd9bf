/*
 * Matches a value by its character count against one length or a "min-max" range, handing the
 * numeric work to a NumberRangeItem.
 */
package meldevel.gateway.core.handlers.route;

import com.meldevel.util.StringUtil;

public class LengthItem implements RouteItem
{

    private NumberRangeItem numberRangeItem;

    /**
     * "3-8" gives the range 3..8 and "5" gives 5..5; bounds given in reverse order are swapped by
     * NumberRangeItem, and non-numeric parts throw from Long.valueOf.
     */
    public LengthItem(String length) throws Exception
    {
        if (length == null)
        {
            throw new NullPointerException("length");
        }
        if (length.contains("-"))
        {
            String[] s = StringUtil.toStringArray(length, "-");
            numberRangeItem = new NumberRangeItem(s[0], s[1]);
        }
        else
        {
            numberRangeItem = new NumberRangeItem(length, length);
        }

    }

    @Override
    public boolean match(String value)
    {
        // For example, "abcd" is tested as "4" against the length range.
        return numberRangeItem.match(String.valueOf(value.length()));
    }

    @Override
    public boolean isConflict(RouteItem otherItem)
    {
        if (otherItem == null)
        {
            return false;
        }
        if (!(otherItem instanceof LengthItem))
        {
            return false;
        }
        LengthItem other = (LengthItem) otherItem;
        // Only another LengthItem can conflict, and it does when the two length ranges overlap.
        return other.numberRangeItem.isConflict(numberRangeItem);
    }

    @Override
    public int compare(RouteItem otherItem)
    {
        if (otherItem == null)
        {
            return 0;
        }
        if (!(otherItem instanceof LengthItem))
        {
            return 0;
        }
        LengthItem other = (LengthItem) otherItem;
        // Compares from the other item's range, so the sign is the reverse of comparing this range
        // first: this 3-5 against other 6-8 gives 1.
        return other.numberRangeItem.compare(numberRangeItem);
    }
}
