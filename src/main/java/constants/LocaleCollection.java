/*
 * Locales that choose the language of rank names in wall posts.
 */
package constants;

public enum LocaleCollection {
    en,
    ru
}
