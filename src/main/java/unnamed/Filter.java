/*
 * A predicate over CertificateInfo values, where accept returns true to keep one.
 */
package unnamed;

public interface Filter
{
    public boolean accept(CertificateInfo certificateInfo);
}
