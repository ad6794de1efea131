/*
 * Creates a new empty list of longs for any key and ignores the address, which fits use as a
 * computeIfAbsent mapping.
 */
package app.backup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ListFactory implements Function<String, List<Long>> {
    @Override
    public List<Long> apply(String address) {
        return new ArrayList<>();
    }
}
