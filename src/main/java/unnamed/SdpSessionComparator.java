package unnamed;

import java.util.Comparator;

/**
 * Orders SessionEntry objects by session name, case-insensitive. Any other type throws
 * ClassCastException, and a null name throws NullPointerException.
 */
public class SdpSessionComparator implements Comparator {

   public int compare(Object s1, Object s2)
   {
     if ((s1 instanceof SessionEntry) && (s2 instanceof SessionEntry))
         return ((SessionEntry)s1).session.sessionName.toUpperCase().compareTo(((SessionEntry)s2).session.sessionName.toUpperCase());
     else
         throw new ClassCastException("SDPSessionComparator.compare");
   }

   /*
     compare()  must satisfy the following requirements:

     sgn(compare(x, y)) == -sgn(compare(y, x))
     compare(x, y)>0 && compare(y, z)>0 ⇒ compare(x,  z)>0
     compare(x, y)==0 ⇒ sgn(compare(x, z))==sgn(compare(y, z))
     (Where sgn()  is the mathematical  signum function)

   */
}//class
