/*
 * Holds the given tag strings in array order, in a Vector sized to the array's length.
 */
package eg.imagebean;

import java.util.Vector;

final class KnownTagList extends Vector
{
    KnownTagList(String[] tags)
    {
        super(tags.length);
        for (int i = 0; i < tags.length; ++i)
        {
            add(tags[i]);
        }
    }

}
