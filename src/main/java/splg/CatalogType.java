/*
 * Catalogues a definition code can belong to; Code.fromJSON reads one by name.
 */
package splg;

public enum CatalogType {
	ICD, CHOP, AD
}
