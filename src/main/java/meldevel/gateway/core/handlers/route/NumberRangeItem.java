/*
 * Represents an inclusive range of longs with start no greater than end, used as a route item that
 * matches numeric strings. Static helpers sort ranges by start, merge overlapping ranges, and
 * binary-search a sorted list for a number or for an overlapping range. Both check methods assume
 * a list sorted by start with no overlaps, as produced by merge; on any other list the binary
 * search can miss a match.
 */
package meldevel.gateway.core.handlers.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NumberRangeItem implements RouteItem
{
    public NumberRangeItem(final String startStr, final String endStr) throws Exception
    {
        // Long.valueOf throws NumberFormatException on a null or non-numeric bound.
        this(Long.valueOf(startStr), Long.valueOf(endStr));
    }

    public NumberRangeItem(long start, long end)
    {
        // Bounds are stored in order, so (10, 5) becomes 5..10.
        if (start > end)
        {
            this.start = end;
            this.end = start;
        }
        else
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Binary search on start. With the merged list [900-990, 999-1030] and 1000: mid 0, 1000 > 990
     * so left becomes 1; mid 1 contains 1000, so true. An empty list returns false.
     */
    public static boolean check(long number, List<NumberRangeItem> numberRanges)
    {
        int left = 0;
        int right = numberRanges.size() - 1;
        while (left <= right)
        {
            int mid = (left + right) / 2;
            NumberRangeItem numberRange1 = numberRanges.get(mid);

            if (number >= numberRange1.getStart() && number <= numberRange1.getEnd())
            {
                return true;
            }
            else
            {
                if (number < numberRange1.getStart())
                {
                    right = mid - 1;
                }
                else
                {
                    left = mid + 1;
                }
            }
        }
        return false;
    }

    /**
     * Looks for any range overlapping the given one, steering by start only, which works when the
     * list ranges do not overlap each other.
     */
    public static boolean check(NumberRangeItem numberRange, List<NumberRangeItem> numberRanges)
    {

        int left = 0;
        int right = numberRanges.size() - 1;
        while (left <= right)
        {
            int mid = (left + right) / 2;
            NumberRangeItem numberRange1 = numberRanges.get(mid);
            if (checkJoin(numberRange, numberRange1))
            {
                return true;
            }
            if (numberRange.getStart() < numberRange1.getStart())
            {
                right = mid - 1;
            }
            else
            {
                left = mid + 1;
            }
        }
        return false;
    }

    /**
     * True when an endpoint of either range lies inside the other, which also covers full
     * containment; shared endpoints count, so 1-5 and 5-9 join.
     */
    private static boolean checkJoin(NumberRangeItem numberRange, NumberRangeItem numberRange1)
    {
        if (numberRange.getStart() >= numberRange1.getStart() && numberRange.getStart() <= numberRange1.getEnd()
            || numberRange.getEnd() >= numberRange1.getStart() && numberRange.getEnd() <= numberRange1.getEnd())
        {
            return true;
        }
        else if (numberRange1.getStart() >= numberRange.getStart() && numberRange1.getStart() <= numberRange.getEnd()
            || numberRange1.getEnd() >= numberRange.getStart() && numberRange1.getEnd() <= numberRange.getEnd())
        {
            return true;
        }
        return false;
    }

    /**
     * Prints a sample list, the sorted list, the merged list and the results of both check
     * methods.
     */
    public static void main(String... args) throws Exception
    {

        List<NumberRangeItem> list = new ArrayList<NumberRangeItem>();
        list.add(new NumberRangeItem("1001", "1010"));
        list.add(new NumberRangeItem("900", "910"));
        list.add(new NumberRangeItem("906", "983"));
        list.add(new NumberRangeItem("999", "1020"));
        list.add(new NumberRangeItem("983", "990"));
        list.add(new NumberRangeItem("900", "925"));
        list.add(new NumberRangeItem("901", "909"));
        list.add(new NumberRangeItem("1002", "1030"));
        for (NumberRangeItem phoneNumberRange : list)
        {
            System.out.println(phoneNumberRange.toString());
        }
        System.out.println("------------sort-----------");
        List<NumberRangeItem> list3 = sort(list);
        for (NumberRangeItem phoneNumberRange : list3)
        {
            System.out.println(phoneNumberRange.toString());
        }
        System.out.println("------------merge-----------");
        List<NumberRangeItem> list2 = merge(list);
        for (NumberRangeItem phoneNumberRange : list2)
        {
            System.out.println(phoneNumberRange.toString());
        }
        System.out.println("------------check-----------");
        System.out.println(check(1000, list2));
        System.out.println("------------check2-----------");
        System.out.println(check(new NumberRangeItem(899, 999), list2));

    }

    /**
     * Sorts the caller's list in place before merging, so the input's order changes. With the
     * sample list in main, the sorted ranges 900-910, 900-925, 901-909, 906-983, 983-990,
     * 999-1020, 1001-1010, 1002-1030 merge into 900-990 and 999-1030.
     */
    public static List<NumberRangeItem> merge(List<NumberRangeItem> numberRanges1) throws Exception
    {
        sort(numberRanges1);
        try
        {

            if (numberRanges1 == null || numberRanges1.size() == 0)
            {
                return numberRanges1;
            }
            List<NumberRangeItem> numberRanges = new ArrayList<NumberRangeItem>();
            int i = 0;
            while (i < numberRanges1.size())
            {
                NumberRangeItem numberRange = numberRanges1.get(i);
                long start = numberRange.getStart();
                long end = numberRange.getEnd();
                int j = i + 1;
                while (j < numberRanges1.size())
                {
                    NumberRangeItem numberRange2 = numberRanges1.get(j);
                    // Merges only when the next start is at or before the current end, so adjacent
                    // ranges such as 1-5 and 6-9 stay separate.
                    if (numberRange2.getStart() <= end)
                    { // merge this
                        end = end > numberRange2.getEnd() ? end : numberRange2.getEnd();
                        j++;
                    }
                    else
                    {
                        break;
                    }
                }
                // Builds new items, leaving the input items' bounds unchanged.
                numberRanges.add(new NumberRangeItem(start, end));
                i = j;
            }
            return numberRanges;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Sorts in place by start only and returns the same list; ranges with equal starts may end up
     * in any order.
     */
    public static List<NumberRangeItem> sort(List<NumberRangeItem> numberRanges) throws Exception
    {
        try
        {

            if (numberRanges == null || numberRanges.size() == 0)
            {
                return numberRanges;
            }
            quicksort(0, numberRanges.size() - 1, numberRanges);
            return numberRanges;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Quicksort over the inclusive index range low..high; callers must pass valid indexes, which
     * sort ensures by returning early on an empty list.
     */
    private static void quicksort(int low, int high, List<NumberRangeItem> numberRanges)
    {
        int i = low, j = high;
        // Get the pivot element from the middle of the list
        NumberRangeItem pivot = numberRanges.get(low + (high - low) / 2);
        // Divide into two lists
        while (i <= j)
        {
            // If the current value from the left list is smaller then the pivot
            // element then get the next element from the left list
            while (numberRanges.get(i).getStart() < pivot.getStart())
            {
                i++;
            }
            // If the current value from the right list is larger then the pivot
            // element then get the next element from the right list
            while (numberRanges.get(j).getStart() > pivot.getStart())
            {
                j--;
            }

            // If we have found a values in the left list which is larger then
            // the pivot element and if we have found a value in the right list
            // which is smaller then the pivot element then we exchange the
            // values.
            // As we are done we can increase i and j
            if (i <= j)
            {
                swap(i, j, numberRanges);
                i++;
                j--;
            }
        }
        // Recursion
        if (low < j)
            quicksort(low, j, numberRanges);
        if (i < high)
            quicksort(i, high, numberRanges);
    }

    private static void swap(int i, int j, List<NumberRangeItem> numberRanges)
    {
        Collections.swap(numberRanges, i, j);
    }

    /**
     * The setters assign without reordering, so keeping start no greater than end is left to the
     * caller.
     */
    private long start;
    private long end;

    public long getStart()
    {
        return start;
    }

    public void setStart(long start)
    {
        this.start = start;
    }

    public long getEnd()
    {
        return end;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }

    @Override
    public String toString()
    {
        return start + "-" + end;
    }

    /**
     * A null or non-numeric value returns false instead of throwing; both bounds are inclusive.
     */
    @Override
    public boolean match(String value)
    {
        long iValue;
        try
        {
            iValue = Long.parseLong(value);
        }
        catch (Exception ex)
        {
            return false;
        }
        return iValue >= getStart() && iValue <= getEnd();
    }

    /**
     * True when the two ranges overlap at all, including sharing one endpoint: 1-5 against 5-9
     * gives true. Items of other types never conflict.
     */
    @Override
    public boolean isConflict(RouteItem otherItem)
    {
        if (otherItem == null)
        {
            return false;
        }
        if (!(otherItem instanceof NumberRangeItem))
        {
            return false;
        }
        return ((NumberRangeItem) otherItem).getStart() >= getStart() && ((NumberRangeItem) otherItem).getEnd() <= getEnd() || // other
                                                                                                                              // in
                                                                                                                              // this
            ((NumberRangeItem) otherItem).getStart() <= getEnd() && ((NumberRangeItem) otherItem).getEnd() >= getEnd() ||  // other
                                                                                                                           // beyond
                                                                                                                           // this.end
            ((NumberRangeItem) otherItem).getStart() <= getStart() && ((NumberRangeItem) otherItem).getEnd() >= getStart() || // other's
                                                                                                                                // end
                                                                                                                                // beyond
                                                                                                                                // this.start
            ((NumberRangeItem) otherItem).getStart() <= getStart() && ((NumberRangeItem) otherItem).getEnd() >= getEnd(); // other
                                                                                                                          // include
                                                                                                                          // this
    }

    /**
     * Orders by start, then by end, returning only the sign: 1-5 against 1-9 gives -1.
     */
    @Override
    public int compare(RouteItem otherItem)
    {
        if (otherItem == null)
        {
            return 0;
        }
        if (!(otherItem instanceof NumberRangeItem))
        {
            return 0;
        }
        long i = getStart() - ((NumberRangeItem) otherItem).getStart();
        if (i == 0)
        {
            i = getEnd() - ((NumberRangeItem) otherItem).getEnd();
        }
        return Long.signum(i);
    }
}
