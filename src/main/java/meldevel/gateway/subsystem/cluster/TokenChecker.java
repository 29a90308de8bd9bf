package meldevel.gateway.subsystem.cluster;

public final class TokenChecker {
    /**
     * Check if two tokens are matched with period of 30s
     * @param strTokenKey
     * @param strToken, token string to compare
     * @param lCurrentTime: current time
     * @throws Exception
     */
    public static boolean isMatchToken(String strTokenKey, String strToken, long lCurrentTime) throws Exception {
        TokenGenerator gen = new TokenGenerator(strTokenKey);
        long lTime = lCurrentTime - 30000;
        while (lTime <= lCurrentTime) {
            String strPrivateToken = gen.getToken(lTime);
            if (strPrivateToken.equals(strToken)) {
                return true;
            }
            lTime += 1000;
        }
        return false;
    }

    /**
     * Check if two tokens are matched with period of 30s
     * @param strTokenKey
     * @param strToken
     * @throws Exception
     */
    public static boolean isMatchToken(String strTokenKey, String strToken) throws Exception {
        return isMatchToken(strTokenKey, strToken, System.currentTimeMillis());
    }
}
