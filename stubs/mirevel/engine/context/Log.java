package mirevel.engine.context;

/**
 * Stand-in for the mirevel engine's log: prints each message.
 */
public class Log 
{
	public static void info(String message){
		System.out.println(message);
	}

	public static void error(String message){
		System.err.println(message);
	}
}
