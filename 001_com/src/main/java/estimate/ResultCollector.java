/*
 * Declares collect, which turns a result map into a list of result lists.
 */
package estimate;

import java.util.ArrayList;
import java.util.HashMap;

public interface ResultCollector
{

    ArrayList collect(HashMap result) throws Exception;

}
