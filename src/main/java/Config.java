/*
 * Holds the game's tunable settings as static fields, plus two actions on them. init points the
 * server address at an optional system property and derives the more-games link from it. charge
 * sends one billing text message. init must run before moreGamesUrl is read, since that field
 * stays null until then.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Config
{
    public static boolean showFirstSplash = true;
    public static boolean showSecondSplash = true;
    public static String headerText = "\n    ---版本 1.0---\n";
    public static boolean moreGamesEnabled = true;
    public static boolean recommendEnabled = true;
    public static String moreGamesLabel = "更多游戏";
    public static String moreGamesUrl;
    // 单条计费短信的信息费（分）
    public static int oncePrice = 200;
    public static String priceText = "2元";
    public static String smsNumber = "10000";
    public static String smsText = "BUY";
    // 游戏服务器地址，可由系统属性 game.server 指定
    public static String baseUrl = "http://10.0.0.172/bbs/lite/";

    public static void init()
    {
        String server = System.getProperty("game.server");
        if (server != null)
        {
            baseUrl = server;
        }
        // The page name is appended directly, so the base address is expected to end in a slash,
        // as the default does.
        moreGamesUrl = baseUrl + "more.php";
    }

    // 发送一条计费短信，发出才算成功
    public static boolean charge()
    {
        try
        {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + smsNumber);
            try
            {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(smsText);
                connection.send(message);
                return true;
            }
            finally
            {
                // This runs after send too, so if close throws, the catch below turns an already
                // sent message into a false result.
                connection.close();
            }
        }
        catch (Throwable e)
        {
            return false;
        }
    }
}
