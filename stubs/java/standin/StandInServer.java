// Part of the stand-in for the app's server, that can't be had: it answers the app's calls
// (see ../shared/code-map/endpoints.md) from the data in stubs/data.json.
// This file: start, stop and reset; the HTTP server; the table of paths and their handlers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /** What answers one path: gets the parsed request, gives the reply. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static HttpServer server;
    private static final Store STORE = new Store();
    private static final Map<String, Handler> ROUTES = routes();
    /** Paths that answer with a server error page until the next reset, for tests of failed replies. */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();

    /** The paths of the app's strings.xml (baseURL + path) and what answers each. */
    private static Map<String, Handler> routes() {
        Map<String, Handler> r = new LinkedHashMap<>();
        // sign-in, registration, profile
        r.put("/api/login", Accounts::login);
        r.put("/api/forgotPassword", Accounts::forgotPassword);
        r.put("/api/validUsername", Accounts::validUsername);
        r.put("/api/countries", Accounts::countries);
        r.put("/api/states", Accounts::states);
        r.put("/api/cities", Accounts::cities);
        r.put("/api/interests", Accounts::interests);
        r.put("/api/registerBidder", Accounts::registerBidder);
        r.put("/api/registrationToken", Accounts::registrationToken);
        r.put("/api/accountDetails", Accounts::accountDetails);
        r.put("/api/updateAccount", Accounts::updateAccount);
        r.put("/api/updatePassword", Accounts::updatePassword);
        r.put("/api/updateShippingAddress", Accounts::updateShippingAddress);
        r.put("/api/updateBillingAddress", Accounts::updateBillingAddress);
        // auctions, catalogues, lots
        r.put("/api/auctions", Auctions::auctions);
        r.put("/api/auctionCatalogue", Auctions::catalogue);
        r.put("/api/auctionItems", Auctions::items);
        r.put("/api/categories", Auctions::categories);
        r.put("/api/materials", Auctions::materials);
        r.put("/api/sublots", Auctions::sublots);
        r.put("/pages/livebidding", Auctions::livePage);
        // bidding and watch list
        r.put("/api/bid", Bidding::bid);
        r.put("/api/auctionBidderRegistration", Bidding::registerForAuction);
        r.put("/api/addToWatchList", Bidding::addToWatchList);
        r.put("/api/watchList", Bidding::watchList);
        r.put("/api/removeWatchListItem", Bidding::removeWatchListItem);
        // my account
        r.put("/api/myBidding", MyAccount::myBidding);
        r.put("/api/myCreditLimit", MyAccount::creditLimit);
        r.put("/api/invoices", MyAccount::invoices);
        r.put("/api/downloadInvoice", MyAccount::downloadInvoice);
        r.put("/api/wantList", MyAccount::wantList);
        r.put("/api/previousWantLists", MyAccount::previousWantLists);
        // information screens and pages
        r.put("/api/banners", Info::banners);
        r.put("/api/news", Info::news);
        r.put("/api/bankDetails", Info::bankDetails);
        r.put("/api/bidIncrementSlabs", Info::slabs);
        r.put("/api/bidForms", Info::bidForms);
        r.put("/api/errata", Info::errata);
        r.put("/api/priceRealisation", Info::priceRealisation);
        r.put("/api/buyCatalogue", Info::buyCatalogue);
        r.put("/api/subscribe", Info::subscribe);
        r.put("/pages/about", Info::aboutPage);
        r.put("/pages/contact", Info::contactPage);
        r.put("/pages/terms", Info::termsPage);
        return r;
    }

    /**
     * Starts the server on 127.0.0.1:port and loads the data, once per class loader: a second
     * call does nothing. Throws if the port is taken or the data can't be read.
     */
    public static synchronized void start(int port) {
        if (server != null)
            return;
        STORE.load();
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: can't listen on 127.0.0.1:" + port + " (" + e + ")", e);
        }
        created.createContext("/", StandInServer::exchange);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.start();
        server = created;
    }

    /** Reloads the state from the data file: everything posted since is forgotten. */
    public static synchronized void reset() {
        BROKEN.clear();
        synchronized (STORE) {
            STORE.load();
        }
    }

    /** Makes the path answer with an HTML error page (status 500) until the next reset. */
    public static void breakPath(String path) {
        BROKEN.add(path);
    }

    /** The state, for tests to check what the app posted. */
    public static Store store() {
        return STORE;
    }

    /** Starts on the port args[0] and blocks, for manual runs. */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " (data " + STORE.dataFile() + ")");
        new CountDownLatch(1).await();
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = Request.parse(exchange);
            String path = exchange.getRequestURI().getPath();
            Handler handler = ROUTES.get(path);
            synchronized (STORE) {
                if (BROKEN.contains(path))
                    reply = Reply.brokenPage();
                else if (handler != null)
                    reply = handler.handle(request);
                else if (path.startsWith("/files/"))
                    reply = Reply.file(STORE.filesDir(), path.substring("/files/".length()));
                else
                    reply = Reply.notFound(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(e);
        }
        reply.send(exchange);
    }
}
