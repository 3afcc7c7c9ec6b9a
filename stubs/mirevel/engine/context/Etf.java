package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mirevel engine's transaction context: named values, the last one set wins.
 */
public class Etf 
{
	private static Map<String, String> values = new HashMap<>();

	public static String getChildValue(String name){
		return values.get(name);
	}

	public static void setChildValue(String name, String value){
		values.put(name, value);
	}
}
