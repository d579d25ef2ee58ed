/*
 * Compares two policy application objects by their "order" int; a missing or unparsable order
 * counts as 0.
 */
package home;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * Sorts the policy's applications by their order, ascending.
 */
public class OrderComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject first, JSONObject second) {
        return Integer.compare(first.optInt("order"), second.optInt("order"));
    }
}
