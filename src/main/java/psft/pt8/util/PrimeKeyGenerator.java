/*
 * Hands out prime numbers in ascending order, one per call, from a list shared by every caller. A
 * static initializer preloads that list with ascending primes from 2 to 7927 followed by a -1 end
 * marker, and one static ListIterator walks it. When next() reads the marker, loadIntoList reuses
 * that same iterator: it finds the last prime, inserts further primes found by trial division just
 * in front of the marker, and steps the cursor back so the following calls return them in order.
 * All of this runs under the class lock that next() takes, because the cursor position is the only
 * record of what has been handed out. generatePrimes stands apart from that path: with its own
 * array of divisors it builds text lines of the form pList.add(new Integer(p)); for primes up to a
 * ceiling, and main drives next() to print a long run.
 */
package psft.pt8.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Hands out prime Integer objects in ascending order from a preloaded list, extending the list with
 * further primes when it is exhausted.  generatePrimes can produce the source lines that fill such a
 * list for all primes up to some <b>ceiling</b>.
 */
public final class PrimeKeyGenerator {
    /**
     * Shared by all callers through the static methods; holds the ascending primes with the -1
     * marker as its last element. Extension only ever inserts in front of the marker, so the
     * marker stays last. The capacity of 5000 only presizes the backing ArrayList, which grows
     * past it as batches are added.
     */
    private static List pList = Collections.synchronizedList(new ArrayList(5000));
    /**
     * The single cursor shared by every caller; its position separates primes already returned
     * from those still to come. It is set once, after the static block has filled the list, and no
     * shown code resets it, so a prime the cursor has passed is not returned again.
     */
    private static ListIterator pIterator = null;
    /**
     * Batch size for each extension, and also the length of the second run in main. After an
     * extension, the next 100 calls to next() are plain list reads before the marker is hit again.
     */
    private static int LOADFACTOR = 100;
    
    static {
        // The entries must stay ascending with no prime skipped. loadIntoList continues from the
        // last one by adding 2, and its trial division walks the list from the front and stops at
        // the first prime whose square exceeds the candidate, which is only correct if every
        // smaller prime comes earlier.
        pList.add(new Integer(2));
        pList.add(new Integer(3));
        pList.add(new Integer(5));
        pList.add(new Integer(7));
        pList.add(new Integer(11));
        pList.add(new Integer(13));
        pList.add(new Integer(17));
        pList.add(new Integer(19));
        pList.add(new Integer(23));
        pList.add(new Integer(29));
        pList.add(new Integer(31));
        pList.add(new Integer(37));
        pList.add(new Integer(41));
        pList.add(new Integer(43));
        pList.add(new Integer(47));
        pList.add(new Integer(53));
        pList.add(new Integer(59));
        pList.add(new Integer(61));
        pList.add(new Integer(67));
        pList.add(new Integer(71));
        pList.add(new Integer(73));
        pList.add(new Integer(79));
        pList.add(new Integer(83));
        pList.add(new Integer(89));
        pList.add(new Integer(97));
        pList.add(new Integer(101));
        pList.add(new Integer(103));
        pList.add(new Integer(107));
        pList.add(new Integer(109));
        pList.add(new Integer(113));
        pList.add(new Integer(127));
        pList.add(new Integer(131));
        pList.add(new Integer(137));
        pList.add(new Integer(139));
        pList.add(new Integer(149));
        pList.add(new Integer(151));
        pList.add(new Integer(157));
        pList.add(new Integer(163));
        pList.add(new Integer(167));
        pList.add(new Integer(173));
        pList.add(new Integer(179));
        pList.add(new Integer(181));
        pList.add(new Integer(191));
        pList.add(new Integer(193));
        pList.add(new Integer(197));
        pList.add(new Integer(199));
        pList.add(new Integer(211));
        pList.add(new Integer(223));
        pList.add(new Integer(227));
        pList.add(new Integer(229));
        pList.add(new Integer(233));
        pList.add(new Integer(239));
        pList.add(new Integer(241));
        pList.add(new Integer(251));
        pList.add(new Integer(257));
        pList.add(new Integer(263));
        pList.add(new Integer(269));
        pList.add(new Integer(271));
        pList.add(new Integer(277));
        pList.add(new Integer(281));
        pList.add(new Integer(283));
        pList.add(new Integer(293));
        pList.add(new Integer(307));
        pList.add(new Integer(311));
        pList.add(new Integer(313));
        pList.add(new Integer(317));
        pList.add(new Integer(331));
        pList.add(new Integer(337));
        pList.add(new Integer(347));
        pList.add(new Integer(349));
        pList.add(new Integer(353));
        pList.add(new Integer(359));
        pList.add(new Integer(367));
        pList.add(new Integer(373));
        pList.add(new Integer(379));
        pList.add(new Integer(383));
        pList.add(new Integer(389));
        pList.add(new Integer(397));
        pList.add(new Integer(401));
        pList.add(new Integer(409));
        pList.add(new Integer(419));
        pList.add(new Integer(421));
        pList.add(new Integer(431));
        pList.add(new Integer(433));
        pList.add(new Integer(439));
        pList.add(new Integer(443));
        pList.add(new Integer(449));
        pList.add(new Integer(457));
        pList.add(new Integer(461));
        pList.add(new Integer(463));
        pList.add(new Integer(467));
        pList.add(new Integer(479));
        pList.add(new Integer(487));
        pList.add(new Integer(491));
        pList.add(new Integer(499));
        pList.add(new Integer(503));
        pList.add(new Integer(509));
        pList.add(new Integer(521));
        pList.add(new Integer(523));
        pList.add(new Integer(541));
        pList.add(new Integer(547));
        pList.add(new Integer(557));
        pList.add(new Integer(563));
        pList.add(new Integer(569));
        pList.add(new Integer(571));
        pList.add(new Integer(577));
        pList.add(new Integer(587));
        pList.add(new Integer(593));
        pList.add(new Integer(599));
        pList.add(new Integer(601));
        pList.add(new Integer(607));
        pList.add(new Integer(613));
        pList.add(new Integer(617));
        pList.add(new Integer(619));
        pList.add(new Integer(631));
        pList.add(new Integer(641));
        pList.add(new Integer(643));
        pList.add(new Integer(647));
        pList.add(new Integer(653));
        pList.add(new Integer(659));
        pList.add(new Integer(661));
        pList.add(new Integer(673));
        pList.add(new Integer(677));
        pList.add(new Integer(683));
        pList.add(new Integer(691));
        pList.add(new Integer(701));
        pList.add(new Integer(709));
        pList.add(new Integer(719));
        pList.add(new Integer(727));
        pList.add(new Integer(733));
        pList.add(new Integer(739));
        pList.add(new Integer(743));
        pList.add(new Integer(751));
        pList.add(new Integer(757));
        pList.add(new Integer(761));
        pList.add(new Integer(769));
        pList.add(new Integer(773));
        pList.add(new Integer(787));
        pList.add(new Integer(797));
        pList.add(new Integer(809));
        pList.add(new Integer(811));
        pList.add(new Integer(821));
        pList.add(new Integer(823));
        pList.add(new Integer(827));
        pList.add(new Integer(829));
        pList.add(new Integer(839));
        pList.add(new Integer(853));
        pList.add(new Integer(857));
        pList.add(new Integer(859));
        pList.add(new Integer(863));
        pList.add(new Integer(877));
        pList.add(new Integer(881));
        pList.add(new Integer(883));
        pList.add(new Integer(887));
        pList.add(new Integer(907));
        pList.add(new Integer(911));
        pList.add(new Integer(919));
        pList.add(new Integer(929));
        pList.add(new Integer(937));
        pList.add(new Integer(941));
        pList.add(new Integer(947));
        pList.add(new Integer(953));
        pList.add(new Integer(967));
        pList.add(new Integer(971));
        pList.add(new Integer(977));
        pList.add(new Integer(983));
        pList.add(new Integer(991));
        pList.add(new Integer(997));
        pList.add(new Integer(1009));
        pList.add(new Integer(1013));
        pList.add(new Integer(1019));
        pList.add(new Integer(1021));
        pList.add(new Integer(1031));
        pList.add(new Integer(1033));
        pList.add(new Integer(1039));
        pList.add(new Integer(1049));
        pList.add(new Integer(1051));
        pList.add(new Integer(1061));
        pList.add(new Integer(1063));
        pList.add(new Integer(1069));
        pList.add(new Integer(1087));
        pList.add(new Integer(1091));
        pList.add(new Integer(1093));
        pList.add(new Integer(1097));
        pList.add(new Integer(1103));
        pList.add(new Integer(1109));
        pList.add(new Integer(1117));
        pList.add(new Integer(1123));
        pList.add(new Integer(1129));
        pList.add(new Integer(1151));
        pList.add(new Integer(1153));
        pList.add(new Integer(1163));
        pList.add(new Integer(1171));
        pList.add(new Integer(1181));
        pList.add(new Integer(1187));
        pList.add(new Integer(1193));
        pList.add(new Integer(1201));
        pList.add(new Integer(1213));
        pList.add(new Integer(1217));
        pList.add(new Integer(1223));
        pList.add(new Integer(1229));
        pList.add(new Integer(1231));
        pList.add(new Integer(1237));
        pList.add(new Integer(1249));
        pList.add(new Integer(1259));
        pList.add(new Integer(1277));
        pList.add(new Integer(1279));
        pList.add(new Integer(1283));
        pList.add(new Integer(1289));
        pList.add(new Integer(1291));
        pList.add(new Integer(1297));
        pList.add(new Integer(1301));
        pList.add(new Integer(1303));
        pList.add(new Integer(1307));
        pList.add(new Integer(1319));
        pList.add(new Integer(1321));
        pList.add(new Integer(1327));
        pList.add(new Integer(1361));
        pList.add(new Integer(1367));
        pList.add(new Integer(1373));
        pList.add(new Integer(1381));
        pList.add(new Integer(1399));
        pList.add(new Integer(1409));
        pList.add(new Integer(1423));
        pList.add(new Integer(1427));
        pList.add(new Integer(1429));
        pList.add(new Integer(1433));
        pList.add(new Integer(1439));
        pList.add(new Integer(1447));
        pList.add(new Integer(1451));
        pList.add(new Integer(1453));
        pList.add(new Integer(1459));
        pList.add(new Integer(1471));
        pList.add(new Integer(1481));
        pList.add(new Integer(1483));
        pList.add(new Integer(1487));
        pList.add(new Integer(1489));
        pList.add(new Integer(1493));
        pList.add(new Integer(1499));
        pList.add(new Integer(1511));
        pList.add(new Integer(1523));
        pList.add(new Integer(1531));
        pList.add(new Integer(1543));
        pList.add(new Integer(1549));
        pList.add(new Integer(1553));
        pList.add(new Integer(1559));
        pList.add(new Integer(1567));
        pList.add(new Integer(1571));
        pList.add(new Integer(1579));
        pList.add(new Integer(1583));
        pList.add(new Integer(1597));
        pList.add(new Integer(1601));
        pList.add(new Integer(1607));
        pList.add(new Integer(1609));
        pList.add(new Integer(1613));
        pList.add(new Integer(1619));
        pList.add(new Integer(1621));
        pList.add(new Integer(1627));
        pList.add(new Integer(1637));
        pList.add(new Integer(1657));
        pList.add(new Integer(1663));
        pList.add(new Integer(1667));
        pList.add(new Integer(1669));
        pList.add(new Integer(1693));
        pList.add(new Integer(1697));
        pList.add(new Integer(1699));
        pList.add(new Integer(1709));
        pList.add(new Integer(1721));
        pList.add(new Integer(1723));
        pList.add(new Integer(1733));
        pList.add(new Integer(1741));
        pList.add(new Integer(1747));
        pList.add(new Integer(1753));
        pList.add(new Integer(1759));
        pList.add(new Integer(1777));
        pList.add(new Integer(1783));
        pList.add(new Integer(1787));
        pList.add(new Integer(1789));
        pList.add(new Integer(1801));
        pList.add(new Integer(1811));
        pList.add(new Integer(1823));
        pList.add(new Integer(1831));
        pList.add(new Integer(1847));
        pList.add(new Integer(1861));
        pList.add(new Integer(1867));
        pList.add(new Integer(1871));
        pList.add(new Integer(1873));
        pList.add(new Integer(1877));
        pList.add(new Integer(1879));
        pList.add(new Integer(1889));
        pList.add(new Integer(1901));
        pList.add(new Integer(1907));
        pList.add(new Integer(1913));
        pList.add(new Integer(1931));
        pList.add(new Integer(1933));
        pList.add(new Integer(1949));
        pList.add(new Integer(1951));
        pList.add(new Integer(1973));
        pList.add(new Integer(1979));
        pList.add(new Integer(1987));
        pList.add(new Integer(1993));
        pList.add(new Integer(1997));
        pList.add(new Integer(1999));
        pList.add(new Integer(2003));
        pList.add(new Integer(2011));
        pList.add(new Integer(2017));
        pList.add(new Integer(2027));
        pList.add(new Integer(2029));
        pList.add(new Integer(2039));
        pList.add(new Integer(2053));
        pList.add(new Integer(2063));
        pList.add(new Integer(2069));
        pList.add(new Integer(2081));
        pList.add(new Integer(2083));
        pList.add(new Integer(2087));
        pList.add(new Integer(2089));
        pList.add(new Integer(2099));
        pList.add(new Integer(2111));
        pList.add(new Integer(2113));
        pList.add(new Integer(2129));
        pList.add(new Integer(2131));
        pList.add(new Integer(2137));
        pList.add(new Integer(2141));
        pList.add(new Integer(2143));
        pList.add(new Integer(2153));
        pList.add(new Integer(2161));
        pList.add(new Integer(2179));
        pList.add(new Integer(2203));
        pList.add(new Integer(2207));
        pList.add(new Integer(2213));
        pList.add(new Integer(2221));
        pList.add(new Integer(2237));
        pList.add(new Integer(2239));
        pList.add(new Integer(2243));
        pList.add(new Integer(2251));
        pList.add(new Integer(2267));
        pList.add(new Integer(2269));
        pList.add(new Integer(2273));
        pList.add(new Integer(2281));
        pList.add(new Integer(2287));
        pList.add(new Integer(2293));
        pList.add(new Integer(2297));
        pList.add(new Integer(2309));
        pList.add(new Integer(2311));
        pList.add(new Integer(2333));
        pList.add(new Integer(2339));
        pList.add(new Integer(2341));
        pList.add(new Integer(2347));
        pList.add(new Integer(2351));
        pList.add(new Integer(2357));
        pList.add(new Integer(2371));
        pList.add(new Integer(2377));
        pList.add(new Integer(2381));
        pList.add(new Integer(2383));
        pList.add(new Integer(2389));
        pList.add(new Integer(2393));
        pList.add(new Integer(2399));
        pList.add(new Integer(2411));
        pList.add(new Integer(2417));
        pList.add(new Integer(2423));
        pList.add(new Integer(2437));
        pList.add(new Integer(2441));
        pList.add(new Integer(2447));
        pList.add(new Integer(2459));
        pList.add(new Integer(2467));
        pList.add(new Integer(2473));
        pList.add(new Integer(2477));
        pList.add(new Integer(2503));
        pList.add(new Integer(2521));
        pList.add(new Integer(2531));
        pList.add(new Integer(2539));
        pList.add(new Integer(2543));
        pList.add(new Integer(2549));
        pList.add(new Integer(2551));
        pList.add(new Integer(2557));
        pList.add(new Integer(2579));
        pList.add(new Integer(2591));
        pList.add(new Integer(2593));
        pList.add(new Integer(2609));
        pList.add(new Integer(2617));
        pList.add(new Integer(2621));
        pList.add(new Integer(2633));
        pList.add(new Integer(2647));
        pList.add(new Integer(2657));
        pList.add(new Integer(2659));
        pList.add(new Integer(2663));
        pList.add(new Integer(2671));
        pList.add(new Integer(2677));
        pList.add(new Integer(2683));
        pList.add(new Integer(2687));
        pList.add(new Integer(2689));
        pList.add(new Integer(2693));
        pList.add(new Integer(2699));
        pList.add(new Integer(2707));
        pList.add(new Integer(2711));
        pList.add(new Integer(2713));
        pList.add(new Integer(2719));
        pList.add(new Integer(2729));
        pList.add(new Integer(2731));
        pList.add(new Integer(2741));
        pList.add(new Integer(2749));
        pList.add(new Integer(2753));
        pList.add(new Integer(2767));
        pList.add(new Integer(2777));
        pList.add(new Integer(2789));
        pList.add(new Integer(2791));
        pList.add(new Integer(2797));
        pList.add(new Integer(2801));
        pList.add(new Integer(2803));
        pList.add(new Integer(2819));
        pList.add(new Integer(2833));
        pList.add(new Integer(2837));
        pList.add(new Integer(2843));
        pList.add(new Integer(2851));
        pList.add(new Integer(2857));
        pList.add(new Integer(2861));
        pList.add(new Integer(2879));
        pList.add(new Integer(2887));
        pList.add(new Integer(2897));
        pList.add(new Integer(2903));
        pList.add(new Integer(2909));
        pList.add(new Integer(2917));
        pList.add(new Integer(2927));
        pList.add(new Integer(2939));
        pList.add(new Integer(2953));
        pList.add(new Integer(2957));
        pList.add(new Integer(2963));
        pList.add(new Integer(2969));
        pList.add(new Integer(2971));
        pList.add(new Integer(2999));
        pList.add(new Integer(3001));
        pList.add(new Integer(3011));
        pList.add(new Integer(3019));
        pList.add(new Integer(3023));
        pList.add(new Integer(3037));
        pList.add(new Integer(3041));
        pList.add(new Integer(3049));
        pList.add(new Integer(3061));
        pList.add(new Integer(3067));
        pList.add(new Integer(3079));
        pList.add(new Integer(3083));
        pList.add(new Integer(3089));
        pList.add(new Integer(3109));
        pList.add(new Integer(3119));
        pList.add(new Integer(3121));
        pList.add(new Integer(3137));
        pList.add(new Integer(3163));
        pList.add(new Integer(3167));
        pList.add(new Integer(3169));
        pList.add(new Integer(3181));
        pList.add(new Integer(3187));
        pList.add(new Integer(3191));
        pList.add(new Integer(3203));
        pList.add(new Integer(3209));
        pList.add(new Integer(3217));
        pList.add(new Integer(3221));
        pList.add(new Integer(3229));
        pList.add(new Integer(3251));
        pList.add(new Integer(3253));
        pList.add(new Integer(3257));
        pList.add(new Integer(3259));
        pList.add(new Integer(3271));
        pList.add(new Integer(3299));
        pList.add(new Integer(3301));
        pList.add(new Integer(3307));
        pList.add(new Integer(3313));
        pList.add(new Integer(3319));
        pList.add(new Integer(3323));
        pList.add(new Integer(3329));
        pList.add(new Integer(3331));
        pList.add(new Integer(3343));
        pList.add(new Integer(3347));
        pList.add(new Integer(3359));
        pList.add(new Integer(3361));
        pList.add(new Integer(3371));
        pList.add(new Integer(3373));
        pList.add(new Integer(3389));
        pList.add(new Integer(3391));
        pList.add(new Integer(3407));
        pList.add(new Integer(3413));
        pList.add(new Integer(3433));
        pList.add(new Integer(3449));
        pList.add(new Integer(3457));
        pList.add(new Integer(3461));
        pList.add(new Integer(3463));
        pList.add(new Integer(3467));
        pList.add(new Integer(3469));
        pList.add(new Integer(3491));
        pList.add(new Integer(3499));
        pList.add(new Integer(3511));
        pList.add(new Integer(3517));
        pList.add(new Integer(3527));
        pList.add(new Integer(3529));
        pList.add(new Integer(3533));
        pList.add(new Integer(3539));
        pList.add(new Integer(3541));
        pList.add(new Integer(3547));
        pList.add(new Integer(3557));
        pList.add(new Integer(3559));
        pList.add(new Integer(3571));
        pList.add(new Integer(3581));
        pList.add(new Integer(3583));
        pList.add(new Integer(3593));
        pList.add(new Integer(3607));
        pList.add(new Integer(3613));
        pList.add(new Integer(3617));
        pList.add(new Integer(3623));
        pList.add(new Integer(3631));
        pList.add(new Integer(3637));
        pList.add(new Integer(3643));
        pList.add(new Integer(3659));
        pList.add(new Integer(3671));
        pList.add(new Integer(3673));
        pList.add(new Integer(3677));
        pList.add(new Integer(3691));
        pList.add(new Integer(3697));
        pList.add(new Integer(3701));
        pList.add(new Integer(3709));
        pList.add(new Integer(3719));
        pList.add(new Integer(3727));
        pList.add(new Integer(3733));
        pList.add(new Integer(3739));
        pList.add(new Integer(3761));
        pList.add(new Integer(3767));
        pList.add(new Integer(3769));
        pList.add(new Integer(3779));
        pList.add(new Integer(3793));
        pList.add(new Integer(3797));
        pList.add(new Integer(3803));
        pList.add(new Integer(3821));
        pList.add(new Integer(3823));
        pList.add(new Integer(3833));
        pList.add(new Integer(3847));
        pList.add(new Integer(3851));
        pList.add(new Integer(3853));
        pList.add(new Integer(3863));
        pList.add(new Integer(3877));
        pList.add(new Integer(3881));
        pList.add(new Integer(3889));
        pList.add(new Integer(3907));
        pList.add(new Integer(3911));
        pList.add(new Integer(3917));
        pList.add(new Integer(3919));
        pList.add(new Integer(3923));
        pList.add(new Integer(3929));
        pList.add(new Integer(3931));
        pList.add(new Integer(3943));
        pList.add(new Integer(3947));
        pList.add(new Integer(3967));
        pList.add(new Integer(3989));
        pList.add(new Integer(4001));
        pList.add(new Integer(4003));
        pList.add(new Integer(4007));
        pList.add(new Integer(4013));
        pList.add(new Integer(4019));
        pList.add(new Integer(4021));
        pList.add(new Integer(4027));
        pList.add(new Integer(4049));
        pList.add(new Integer(4051));
        pList.add(new Integer(4057));
        pList.add(new Integer(4073));
        pList.add(new Integer(4079));
        pList.add(new Integer(4091));
        pList.add(new Integer(4093));
        pList.add(new Integer(4099));
        pList.add(new Integer(4111));
        pList.add(new Integer(4127));
        pList.add(new Integer(4129));
        pList.add(new Integer(4133));
        pList.add(new Integer(4139));
        pList.add(new Integer(4153));
        pList.add(new Integer(4157));
        pList.add(new Integer(4159));
        pList.add(new Integer(4177));
        pList.add(new Integer(4201));
        pList.add(new Integer(4211));
        pList.add(new Integer(4217));
        pList.add(new Integer(4219));
        pList.add(new Integer(4229));
        pList.add(new Integer(4231));
        pList.add(new Integer(4241));
        pList.add(new Integer(4243));
        pList.add(new Integer(4253));
        pList.add(new Integer(4259));
        pList.add(new Integer(4261));
        pList.add(new Integer(4271));
        pList.add(new Integer(4273));
        pList.add(new Integer(4283));
        pList.add(new Integer(4289));
        pList.add(new Integer(4297));
        pList.add(new Integer(4327));
        pList.add(new Integer(4337));
        pList.add(new Integer(4339));
        pList.add(new Integer(4349));
        pList.add(new Integer(4357));
        pList.add(new Integer(4363));
        pList.add(new Integer(4373));
        pList.add(new Integer(4391));
        pList.add(new Integer(4397));
        pList.add(new Integer(4409));
        pList.add(new Integer(4421));
        pList.add(new Integer(4423));
        pList.add(new Integer(4441));
        pList.add(new Integer(4447));
        pList.add(new Integer(4451));
        pList.add(new Integer(4457));
        pList.add(new Integer(4463));
        pList.add(new Integer(4481));
        pList.add(new Integer(4483));
        pList.add(new Integer(4493));
        pList.add(new Integer(4507));
        pList.add(new Integer(4513));
        pList.add(new Integer(4517));
        pList.add(new Integer(4519));
        pList.add(new Integer(4523));
        pList.add(new Integer(4547));
        pList.add(new Integer(4549));
        pList.add(new Integer(4561));
        pList.add(new Integer(4567));
        pList.add(new Integer(4583));
        pList.add(new Integer(4591));
        pList.add(new Integer(4597));
        pList.add(new Integer(4603));
        pList.add(new Integer(4621));
        pList.add(new Integer(4637));
        pList.add(new Integer(4639));
        pList.add(new Integer(4643));
        pList.add(new Integer(4649));
        pList.add(new Integer(4651));
        pList.add(new Integer(4657));
        pList.add(new Integer(4663));
        pList.add(new Integer(4673));
        pList.add(new Integer(4679));
        pList.add(new Integer(4691));
        pList.add(new Integer(4703));
        pList.add(new Integer(4721));
        pList.add(new Integer(4723));
        pList.add(new Integer(4729));
        pList.add(new Integer(4733));
        pList.add(new Integer(4751));
        pList.add(new Integer(4759));
        pList.add(new Integer(4783));
        pList.add(new Integer(4787));
        pList.add(new Integer(4789));
        pList.add(new Integer(4793));
        pList.add(new Integer(4799));
        pList.add(new Integer(4801));
        pList.add(new Integer(4813));
        pList.add(new Integer(4817));
        pList.add(new Integer(4831));
        pList.add(new Integer(4861));
        pList.add(new Integer(4871));
        pList.add(new Integer(4877));
        pList.add(new Integer(4889));
        pList.add(new Integer(4903));
        pList.add(new Integer(4909));
        pList.add(new Integer(4919));
        pList.add(new Integer(4931));
        pList.add(new Integer(4933));
        pList.add(new Integer(4937));
        pList.add(new Integer(4943));
        pList.add(new Integer(4951));
        pList.add(new Integer(4957));
        pList.add(new Integer(4967));
        pList.add(new Integer(4969));
        pList.add(new Integer(4973));
        pList.add(new Integer(4987));
        pList.add(new Integer(4993));
        pList.add(new Integer(4999));
        pList.add(new Integer(5003));
        pList.add(new Integer(5009));
        pList.add(new Integer(5011));
        pList.add(new Integer(5021));
        pList.add(new Integer(5023));
        pList.add(new Integer(5039));
        pList.add(new Integer(5051));
        pList.add(new Integer(5059));
        pList.add(new Integer(5077));
        pList.add(new Integer(5081));
        pList.add(new Integer(5087));
        pList.add(new Integer(5099));
        pList.add(new Integer(5101));
        pList.add(new Integer(5107));
        pList.add(new Integer(5113));
        pList.add(new Integer(5119));
        pList.add(new Integer(5147));
        pList.add(new Integer(5153));
        pList.add(new Integer(5167));
        pList.add(new Integer(5171));
        pList.add(new Integer(5179));
        pList.add(new Integer(5189));
        pList.add(new Integer(5197));
        pList.add(new Integer(5209));
        pList.add(new Integer(5227));
        pList.add(new Integer(5231));
        pList.add(new Integer(5233));
        pList.add(new Integer(5237));
        pList.add(new Integer(5261));
        pList.add(new Integer(5273));
        pList.add(new Integer(5279));
        pList.add(new Integer(5281));
        pList.add(new Integer(5297));
        pList.add(new Integer(5303));
        pList.add(new Integer(5309));
        pList.add(new Integer(5323));
        pList.add(new Integer(5333));
        pList.add(new Integer(5347));
        pList.add(new Integer(5351));
        pList.add(new Integer(5381));
        pList.add(new Integer(5387));
        pList.add(new Integer(5393));
        pList.add(new Integer(5399));
        pList.add(new Integer(5407));
        pList.add(new Integer(5413));
        pList.add(new Integer(5417));
        pList.add(new Integer(5419));
        pList.add(new Integer(5431));
        pList.add(new Integer(5437));
        pList.add(new Integer(5441));
        pList.add(new Integer(5443));
        pList.add(new Integer(5449));
        pList.add(new Integer(5471));
        pList.add(new Integer(5477));
        pList.add(new Integer(5479));
        pList.add(new Integer(5483));
        pList.add(new Integer(5501));
        pList.add(new Integer(5503));
        pList.add(new Integer(5507));
        pList.add(new Integer(5519));
        pList.add(new Integer(5521));
        pList.add(new Integer(5527));
        pList.add(new Integer(5531));
        pList.add(new Integer(5557));
        pList.add(new Integer(5563));
        pList.add(new Integer(5569));
        pList.add(new Integer(5573));
        pList.add(new Integer(5581));
        pList.add(new Integer(5591));
        pList.add(new Integer(5623));
        pList.add(new Integer(5639));
        pList.add(new Integer(5641));
        pList.add(new Integer(5647));
        pList.add(new Integer(5651));
        pList.add(new Integer(5653));
        pList.add(new Integer(5657));
        pList.add(new Integer(5659));
        pList.add(new Integer(5669));
        pList.add(new Integer(5683));
        pList.add(new Integer(5689));
        pList.add(new Integer(5693));
        pList.add(new Integer(5701));
        pList.add(new Integer(5711));
        pList.add(new Integer(5717));
        pList.add(new Integer(5737));
        pList.add(new Integer(5741));
        pList.add(new Integer(5743));
        pList.add(new Integer(5749));
        pList.add(new Integer(5779));
        pList.add(new Integer(5783));
        pList.add(new Integer(5791));
        pList.add(new Integer(5801));
        pList.add(new Integer(5807));
        pList.add(new Integer(5813));
        pList.add(new Integer(5821));
        pList.add(new Integer(5827));
        pList.add(new Integer(5839));
        pList.add(new Integer(5843));
        pList.add(new Integer(5849));
        pList.add(new Integer(5851));
        pList.add(new Integer(5857));
        pList.add(new Integer(5861));
        pList.add(new Integer(5867));
        pList.add(new Integer(5869));
        pList.add(new Integer(5879));
        pList.add(new Integer(5881));
        pList.add(new Integer(5897));
        pList.add(new Integer(5903));
        pList.add(new Integer(5923));
        pList.add(new Integer(5927));
        pList.add(new Integer(5939));
        pList.add(new Integer(5953));
        pList.add(new Integer(5981));
        pList.add(new Integer(5987));
        pList.add(new Integer(6007));
        pList.add(new Integer(6011));
        pList.add(new Integer(6029));
        pList.add(new Integer(6037));
        pList.add(new Integer(6043));
        pList.add(new Integer(6047));
        pList.add(new Integer(6053));
        pList.add(new Integer(6067));
        pList.add(new Integer(6073));
        pList.add(new Integer(6079));
        pList.add(new Integer(6089));
        pList.add(new Integer(6091));
        pList.add(new Integer(6101));
        pList.add(new Integer(6113));
        pList.add(new Integer(6121));
        pList.add(new Integer(6131));
        pList.add(new Integer(6133));
        pList.add(new Integer(6143));
        pList.add(new Integer(6151));
        pList.add(new Integer(6163));
        pList.add(new Integer(6173));
        pList.add(new Integer(6197));
        pList.add(new Integer(6199));
        pList.add(new Integer(6203));
        pList.add(new Integer(6211));
        pList.add(new Integer(6217));
        pList.add(new Integer(6221));
        pList.add(new Integer(6229));
        pList.add(new Integer(6247));
        pList.add(new Integer(6257));
        pList.add(new Integer(6263));
        pList.add(new Integer(6269));
        pList.add(new Integer(6271));
        pList.add(new Integer(6277));
        pList.add(new Integer(6287));
        pList.add(new Integer(6299));
        pList.add(new Integer(6301));
        pList.add(new Integer(6311));
        pList.add(new Integer(6317));
        pList.add(new Integer(6323));
        pList.add(new Integer(6329));
        pList.add(new Integer(6337));
        pList.add(new Integer(6343));
        pList.add(new Integer(6353));
        pList.add(new Integer(6359));
        pList.add(new Integer(6361));
        pList.add(new Integer(6367));
        pList.add(new Integer(6373));
        pList.add(new Integer(6379));
        pList.add(new Integer(6389));
        pList.add(new Integer(6397));
        pList.add(new Integer(6421));
        pList.add(new Integer(6427));
        pList.add(new Integer(6449));
        pList.add(new Integer(6451));
        pList.add(new Integer(6469));
        pList.add(new Integer(6473));
        pList.add(new Integer(6481));
        pList.add(new Integer(6491));
        pList.add(new Integer(6521));
        pList.add(new Integer(6529));
        pList.add(new Integer(6547));
        pList.add(new Integer(6551));
        pList.add(new Integer(6553));
        pList.add(new Integer(6563));
        pList.add(new Integer(6569));
        pList.add(new Integer(6571));
        pList.add(new Integer(6577));
        pList.add(new Integer(6581));
        pList.add(new Integer(6599));
        pList.add(new Integer(6607));
        pList.add(new Integer(6619));
        pList.add(new Integer(6637));
        pList.add(new Integer(6653));
        pList.add(new Integer(6659));
        pList.add(new Integer(6661));
        pList.add(new Integer(6673));
        pList.add(new Integer(6679));
        pList.add(new Integer(6689));
        pList.add(new Integer(6691));
        pList.add(new Integer(6701));
        pList.add(new Integer(6703));
        pList.add(new Integer(6709));
        pList.add(new Integer(6719));
        pList.add(new Integer(6733));
        pList.add(new Integer(6737));
        pList.add(new Integer(6761));
        pList.add(new Integer(6763));
        pList.add(new Integer(6779));
        pList.add(new Integer(6781));
        pList.add(new Integer(6791));
        pList.add(new Integer(6793));
        pList.add(new Integer(6803));
        pList.add(new Integer(6823));
        pList.add(new Integer(6827));
        pList.add(new Integer(6829));
        pList.add(new Integer(6833));
        pList.add(new Integer(6841));
        pList.add(new Integer(6857));
        pList.add(new Integer(6863));
        pList.add(new Integer(6869));
        pList.add(new Integer(6871));
        pList.add(new Integer(6883));
        pList.add(new Integer(6899));
        pList.add(new Integer(6907));
        pList.add(new Integer(6911));
        pList.add(new Integer(6917));
        pList.add(new Integer(6947));
        pList.add(new Integer(6949));
        pList.add(new Integer(6959));
        pList.add(new Integer(6961));
        pList.add(new Integer(6967));
        pList.add(new Integer(6971));
        pList.add(new Integer(6977));
        pList.add(new Integer(6983));
        pList.add(new Integer(6991));
        pList.add(new Integer(6997));
        pList.add(new Integer(7001));
        pList.add(new Integer(7013));
        pList.add(new Integer(7019));
        pList.add(new Integer(7027));
        pList.add(new Integer(7039));
        pList.add(new Integer(7043));
        pList.add(new Integer(7057));
        pList.add(new Integer(7069));
        pList.add(new Integer(7079));
        pList.add(new Integer(7103));
        pList.add(new Integer(7109));
        pList.add(new Integer(7121));
        pList.add(new Integer(7127));
        pList.add(new Integer(7129));
        pList.add(new Integer(7151));
        pList.add(new Integer(7159));
        pList.add(new Integer(7177));
        pList.add(new Integer(7187));
        pList.add(new Integer(7193));
        pList.add(new Integer(7207));
        pList.add(new Integer(7211));
        pList.add(new Integer(7213));
        pList.add(new Integer(7219));
        pList.add(new Integer(7229));
        pList.add(new Integer(7237));
        pList.add(new Integer(7243));
        pList.add(new Integer(7247));
        pList.add(new Integer(7253));
        pList.add(new Integer(7283));
        pList.add(new Integer(7297));
        pList.add(new Integer(7307));
        pList.add(new Integer(7309));
        pList.add(new Integer(7321));
        pList.add(new Integer(7331));
        pList.add(new Integer(7333));
        pList.add(new Integer(7349));
        pList.add(new Integer(7351));
        pList.add(new Integer(7369));
        pList.add(new Integer(7393));
        pList.add(new Integer(7411));
        pList.add(new Integer(7417));
        pList.add(new Integer(7433));
        pList.add(new Integer(7451));
        pList.add(new Integer(7457));
        pList.add(new Integer(7459));
        pList.add(new Integer(7477));
        pList.add(new Integer(7481));
        pList.add(new Integer(7487));
        pList.add(new Integer(7489));
        pList.add(new Integer(7499));
        pList.add(new Integer(7507));
        pList.add(new Integer(7517));
        pList.add(new Integer(7523));
        pList.add(new Integer(7529));
        pList.add(new Integer(7537));
        pList.add(new Integer(7541));
        pList.add(new Integer(7547));
        pList.add(new Integer(7549));
        pList.add(new Integer(7559));
        pList.add(new Integer(7561));
        pList.add(new Integer(7573));
        pList.add(new Integer(7577));
        pList.add(new Integer(7583));
        pList.add(new Integer(7589));
        pList.add(new Integer(7591));
        pList.add(new Integer(7603));
        pList.add(new Integer(7607));
        pList.add(new Integer(7621));
        pList.add(new Integer(7639));
        pList.add(new Integer(7643));
        pList.add(new Integer(7649));
        pList.add(new Integer(7669));
        pList.add(new Integer(7673));
        pList.add(new Integer(7681));
        pList.add(new Integer(7687));
        pList.add(new Integer(7691));
        pList.add(new Integer(7699));
        pList.add(new Integer(7703));
        pList.add(new Integer(7717));
        pList.add(new Integer(7723));
        pList.add(new Integer(7727));
        pList.add(new Integer(7741));
        pList.add(new Integer(7753));
        pList.add(new Integer(7757));
        pList.add(new Integer(7759));
        pList.add(new Integer(7789));
        pList.add(new Integer(7793));
        pList.add(new Integer(7817));
        pList.add(new Integer(7823));
        pList.add(new Integer(7829));
        pList.add(new Integer(7841));
        pList.add(new Integer(7853));
        pList.add(new Integer(7867));
        pList.add(new Integer(7873));
        pList.add(new Integer(7877));
        pList.add(new Integer(7879));
        pList.add(new Integer(7883));
        pList.add(new Integer(7901));
        pList.add(new Integer(7907));
        pList.add(new Integer(7919));
        pList.add(new Integer(7927));
        // End marker. _next turns it into null, which next() takes as the signal to extend;
        // loadIntoList steps over it to reach the largest prime and inserts the new primes ahead
        // of it.
        pList.add(new Integer(-1));
        // Created only after the marker is in place, with the cursor at index 0, so the first call
        // to next() returns 2.
        pIterator = pList.listIterator();
    }
    
    /**
     * Reads the element at the shared cursor and advances it. Returns null both when the cursor is
     * already at the end and when the element read is -1; in the second case the cursor ends up
     * past the marker, where loadIntoList expects it. Only next() calls this, and it does so while
     * holding the class lock.
     */
    private static Integer _next() {
        Integer pInt = null;
        // False only when the cursor has passed the last element of the list.
        if (pIterator.hasNext()) {
            pInt = (Integer) pIterator.next();
            // -1 is never handed out, but reading it has still moved the cursor past it.
            if (pInt.intValue() != -1)
                return pInt;
        }
        return null;
    }
    
    /**
     * This method iterates through the set of Integer objects contained within private global variable of 
     * type List.  If the List of primes is exhausted this method will attempt to populate the list with an
     * additional <b>LOADFACTOR</b> number of primes AFTER the cursor postion in the underlying List object.
     */
    public static synchronized Integer next() {
        // Common path: an unused prime is already waiting at the cursor, so nothing is computed.
        Integer pInt = _next();
        if (pInt != null) {
            return pInt;
        } else {
            // Reached once the cursor has read the marker. loadIntoList inserts LOADFACTOR new
            // primes before the marker and leaves the cursor in front of the first of them.
            // Example: the call after the one that returned 7927 reads -1, a batch starting at
            // 7933 is inserted, and that same call returns 7933.
            loadIntoList(pList, pIterator, LOADFACTOR);
        }
        // The rewind at the end of loadIntoList makes this read the smallest newly added prime.
        // Because the lock is held for the whole method, no other caller can move the cursor
        // between the load and this read.
        pInt = _next();
        return pInt;
    }
    
    /**
     * This method populates the provided list argument with the <b>numToLoad</b> number of prime Integer objects 
     * <b>after</b> the cursor postion at the provided ListIterator param.
     * 
     * @throws IllegalArgumentException when the ListIterator param <b>it</b> is null.
     */
    private static void loadIntoList(List list, ListIterator it, int numToLoad) throws IllegalArgumentException {
        // Rejects a null iterator before any use, since every later step moves this cursor and the
        // caller relies on where it is left.
        if (it == null) {
            throw new IllegalArgumentException("PrimeKeyGenerator.loadIntoList.  "
                + "The ListIterator passed in as argument is null!");
        }
        // Moves the cursor to the very end so that previous() returns the last element, normally
        // the -1 marker. When called from next() the cursor has already passed the marker, so this
        // loop does nothing.
        while (it.hasNext()) {
            it.next();
        }
        
        /* this will actually be an integer object so we need to do a cast */
        int lastElem = 1;
        // Finds the prime to continue from. The default of 1 stays only for an empty list;
        // otherwise the cursor now sits before the last element.
        if (it.hasPrevious()) {
            lastElem = ((Integer) it.previous()).intValue();
            // The marker is skipped by stepping back once more to the prime before it, then
            // forward with next(). That call returns the same prime and leaves the cursor between
            // it and -1, so every add below lands in front of the marker. Example: with the
            // preloaded list, lastElem becomes 7927 and the cursor rests just before -1.
            if (lastElem == -1) {
                lastElem = ((Integer) it.previous()).intValue();
                // Without this forward step the cursor would stay before the last prime, and the
                // new primes would be inserted ahead of it, putting a smaller number after larger
                // ones.
                it.next();
            }
        }
        // Only odd candidates are tried, starting two above the last prime and stepping by 2; this
        // relies on lastElem being odd. Example: 7927 + 2 gives 7929 as the first candidate.
        int test = lastElem + 2;
        // Only a found prime changes list.size(), so the loop ends after exactly numToLoad
        // insertions however many candidates are rejected. Example: a list of size n with
        // numToLoad 100 stops at n + 100.
        int maxSize = list.size() + numToLoad;
        while (list.size() < maxSize) {
            // Read again on each pass because the previous pass may have inserted a prime, which
            // then also serves as a divisor.
            int size = list.size();
            boolean isPrime = false;
            // Trial division by the stored primes from the smallest up. A candidate with no prime
            // factor up to its square root is prime, so the scan stops at the first stored prime
            // whose square is larger. Example for 7933: no prime up to 89 divides it, and at 97 it
            // passes the remainder test and 7933 < 9409 marks it prime.
            for (int i = 0; i < size; i++) {
                int pInt = ((Integer) list.get(i)).intValue();
                // A zero remainder rules the candidate out and leaves isPrime false. Example: 7929
                // is divisible by 3, and 7931 = 7 * 1133.
                if ((test % pInt) == 0) {
                    /* not a prime */
                    break;
                } 
                // A strict comparison: a candidate that equals some prime squared has already
                // given a zero remainder for that prime.
                if (test < (pInt * pInt)) {
                    isPrime = true;
                    break;
                } 
            }
            if (isPrime) {
                // Adding through the iterator places the prime at the cursor, just before -1, and
                // moves the cursor past it, so each later prime goes after it and the order stays
                // ascending. Inserting through the iterator instead of with list.add also keeps
                // pIterator usable; a direct structural change would make the ArrayList iterator
                // throw ConcurrentModificationException on its next use.
                it.add(new Integer(test));
            }
            // Rejected candidates leave the list untouched; only the size check above ends the
            // loop.
            test += 2;
        }
        // Steps the cursor back over the numToLoad primes just inserted. It then sits after the
        // primes already handed out and before the first new one, so the next _next returns the
        // smallest new prime. Example: after 100 primes from 7933 upward are inserted, 100
        // previous() calls put the cursor in front of 7933.
        for (int i = 0; i < numToLoad; i++) {
            if (it.hasPrevious()) {
                it.previous();
            }
        }
    }
    
    /**
     * Builds the source lines that add the prime numbers up to about the provided <b>ceiling</b> argument
     * to pList.
     */
    public static StringBuffer generatePrimes(int ceiling) {
        // Collects the generated lines; the result is source text only and nothing is added to
        // pList.
        StringBuffer buf = new StringBuffer();
        // Holds the odd primes found so far, starting with 3, for use as divisors; its length of
        // ceiling is far more than needed. Because pArray[0] is written next, ceiling must be at
        // least 1: 0 throws ArrayIndexOutOfBoundsException and a negative value throws
        // NegativeArraySizeException.
        int[] pArray = new int[ceiling];
        // Cleared once the next candidate would exceed ceiling.
        boolean running = true;
        int index = 0;
        // Index of the largest prime stored in pArray so far.
        int num = 0;
        // Stays true for a candidate until some stored prime divides it.
        boolean check = true;
        int test = 0;
        // 2 and 3 are emitted whatever the ceiling. 2 is never stored as a divisor because every
        // candidate is odd.
        buf.append("pList.add(new Integer(2));\n");
        buf.append("pList.add(new Integer(3));\n");
        pArray[0] = 3;
        // Candidates start at 5 and step by 2; 5 is always tested, even when ceiling is below it.
        test = 5;
        // The first condition keeps the candidate below the square of the largest stored prime, so
        // every divisor it needs is already in pArray; the running flag is what ends the loop at
        // the ceiling. Example: at the start 5 < 3 * 3.
        while (test < (pArray[num] * pArray[num]) && running) {
            // Each candidate is divided again from the smallest stored prime.
            index = 0;
            check = true;
            // Division stops at the first divisor, after the last stored prime, or once a
            // divisor's square exceeds the candidate. Example: for 9, index 0 gives 9 >= 9 and 9 %
            // 3 == 0, so check becomes false; for 5 the body never runs because 5 < 9, so 5 counts
            // as prime.
            while (check && (index <= num) && (test >= (pArray[index] * pArray[index]))) {
                if ((test % pArray[index]) == 0) {
                    check = false;
                } else {
                    index++;
                }
            }
            // check is still true only if no stored prime up to the square root divided the
            // candidate.
            if (check) {
                buf.append("pList.add(new Integer(" + test + "));\n");
                // Stores the prime as a later divisor only while pArray has room; the line is
                // emitted either way.
                if (num < (pArray.length - 1)) {
                    num++;
                    pArray[num] = test;
                }
            }
            // Steps to the next odd candidate; even numbers are never tried.
            test = test + 2;
            // The stop test comes after the increment, so apart from the fixed first candidate 5,
            // the last candidate tried is the largest odd value not above ceiling. Example:
            // ceiling 10 tries 5, 7 and 9 and stops at 11, giving lines for 2, 3, 5 and 7.
            if ((test - ceiling) > 0) {
                running = false;
            }
        }
        return buf;
    }
    
    /**
     * Calls next() 100000 times and then LOADFACTOR more times, printing each prime. This covers
     * both the preloaded list and repeated extension through the shared cursor.
     */
    public static void main(String[] argv) {
        System.out.println("First Run");
        // Far more calls than there are preloaded primes, so this loop reaches the -1 marker many
        // times, and each time a batch of LOADFACTOR primes is added.
        for (int i = 0; i < 100000; i++) {
            Integer pInt = PrimeKeyGenerator.next();
            // Only non-null results are printed.
            if (pInt != null) {
                System.out.println(pInt.intValue());
            }
        }
        System.out.println("SECOND RUN");
        // Uses the same shared cursor, so the output continues after the first run's last prime
        // instead of starting again at 2.
        for (int i = 0; i < LOADFACTOR; i++) {
            Integer pInt = PrimeKeyGenerator.next();
            if (pInt != null) {
                System.out.println(pInt.intValue());
            }
        }
    }
}
