package splg;

import java.util.Map;
import java.util.TreeMap;

/**
 * A rule touched by the codes of a case, with its touched groups keyed "<splg>_<rule>_<group>".
 */
class GRule {
	Rule rule;
	Map<String, GGroup> groups = new TreeMap<String, GGroup>();
}
