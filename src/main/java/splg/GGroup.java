package splg;

import java.util.Map;
import java.util.TreeMap;

/**
 * A group touched by the codes of a case, with its codes keyed "<catalogType>_<code>".
 */
class GGroup {
	Group group;
	Map<String, GCode> codes = new TreeMap<String, GCode>();
}
