package estimate;

import java.util.HashMap;

/** Simple interface for all the estimate calculate needs
 */
public interface EstimateCalculator {
    /**
     * Receives base data under key "0" and returns the map with estimates added.
     */
    public HashMap calculate( HashMap queryResult  ) throws Exception;
}
