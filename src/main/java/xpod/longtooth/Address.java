/*
 * A parsed target id, which writeAddress puts into twelve frame bytes.
 */
package xpod.longtooth;

/** A LongTooth id "first.second.b.c.d", with b, c and d packed into one int. */
final class Address {
    int first;
    int second;
    int packed;
    int hash;
}
