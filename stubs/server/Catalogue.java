// Stands in for the app's server: the store. Categories, books, movies, drama series and episodes
// come from the data folder (categories.tsv, books.tsv, dramas.tsv, books/<id>.txt) and are answered
// in the XML that the app's parsers read (BookTypeXmlParser, EBookXmlParser, DramaXmlParser,
// EbookListParser); covers are a tiny PNG; downloads are the zipped book files (BookFile) with the
// book's quiz database <bid>-02-01.sqlite from the quiz folder (made by build/aapt.sh), where it has
// one (a test book's questions, a word book's unit exams), and its audio files (audio.tsv), silent
// placeholders.
package tw.com.renberio.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import tw.com.renberio.stubserver.StubServer.Request;
import tw.com.renberio.stubserver.StubServer.Response;

class Catalogue {
    final List<Map<String, String>> categories;
    final List<Map<String, String>> books;
    final List<Map<String, String>> dramas;
    final Map<String, int[]> wordLevels = new HashMap<>();      // word -> gept, ceec, toeic, wf
    private final String signature;
    private final Map<String, BookFile> bookFiles = new HashMap<>();
    private final Map<String, byte[]> quizFiles = new HashMap<>();
    private final List<Map<String, String>> audio;
    private final File dir;

    Catalogue(File dir, File quizDir) throws IOException {
        this.dir = dir;
        categories = readTsv(new File(dir, "categories.tsv"));
        books = readTsv(new File(dir, "books.tsv"));
        dramas = readTsv(new File(dir, "dramas.tsv"));
        for (Map<String, String> w : readTsv(new File(dir, "words.tsv"))) {
            wordLevels.put(w.get("word"), new int[] {num(w.get("gept")), num(w.get("ceec")), num(w.get("toeic")), num(w.get("wf"))});
        }
        List<Map<String, String>> app = readTsv(new File(dir, "app.tsv"));
        signature = app.isEmpty() ? "" : app.get(0).get("signature");
        audio = readTsv(new File(dir, "audio.tsv"));
        for (Map<String, String> b : books) {
            File f = new File(dir, "books/" + b.get("bid") + ".txt");
            if (f.isFile()) {
                bookFiles.put(b.get("bid"), BookFile.read(f, b.get("bid")));
            }
            File quiz = new File(quizDir, b.get("bid") + "-02-01.sqlite");
            if (quiz.isFile()) {
                quizFiles.put(b.get("bid"), Files.readAllBytes(quiz.toPath()));
            }
        }
    }

    static List<Map<String, String>> readTsv(File file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] names = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (names == null) {
                names = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    String appSignature() {
        return signature;
    }

    int bookCount() {
        return books.size();
    }

    Map<String, String> book(String bid) {
        for (Map<String, String> b : books) {
            if (b.get("bid").equals(bid)) {
                return b;
            }
        }
        return null;
    }

    BookFile bookFile(String bid) {
        return bookFiles.get(bid);
    }

    Response handle(String what, Request r) {
        switch (what) {
            case "categories":
                return categories(r);
            case "category":
            case "movies":
                return bookList(r, b -> b.get("category").equals(r.formParam(what.equals("category") ? "name" : "type")));
            case "episodes":
                return bookList(r, b -> b.get("category").equals(r.formParam("drama")));
            case "search": {
                String keyword = r.formParam("keyword").toLowerCase(Locale.ROOT);
                return bookList(r, b -> keyword.length() > 0 && !"9".equals(b.get("type"))
                        && b.get("name").toLowerCase(Locale.ROOT).contains(keyword));
            }
            case "search_movies":
                return searchMovies(r);
            case "dramas":
                return dramaList(r, d -> d.get("subtype").equals(r.formParam("type")));
            case "book_description":
            case "movievoc_description":
                return description(r.param("bid"));
            case "versions":
                return versions(r.body);
            default:
                return Response.notFound();
        }
    }

    private int countIn(List<Map<String, String>> rows, String column, List<String> values) {
        int n = 0;
        for (Map<String, String> row : rows) {
            if (values.contains(row.get(column))) {
                n++;
            }
        }
        return n;
    }

    private Response categories(Request r) {
        StringBuilder xml = new StringBuilder("<mebooks><currentDate>").append(today()).append("</currentDate>");
        for (Map<String, String> c : categories) {
            int kind = num(c.get("kind"));
            List<String> subtypes = Arrays.asList(c.get("subtypes").split(","));
            int count = kind == 2 ? countIn(dramas, "subtype", subtypes)
                    : countIn(books, "category", kind == 1 ? subtypes : Arrays.asList(c.get("name")));
            xml.append("<type><typeName>").append(StubServer.esc(c.get("name"))).append("</typeName>")
                    .append("<typeCount>").append(count).append("</typeCount>")
                    .append("<typePic>").append(StubServer.esc(c.get("pic"))).append("</typePic>")
                    .append("<typeBkgnd>").append(c.get("color")).append("</typeBkgnd>")
                    .append("<typeKind>").append(kind).append("</typeKind>")
                    .append("<typeCategories>").append(StubServer.esc(c.get("subtypes"))).append("</typeCategories></type>");
        }
        return Response.xml(xml.append("</mebooks>").toString());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    private String listHead(Request r) {
        return "<mebooks><currentDate>" + today() + "</currentDate><picurl>" + r.base() + "/covers/</picurl>";
    }

    private void appendBook(StringBuilder xml, Map<String, String> b) {
        BookFile file = bookFiles.get(b.get("bid"));
        xml.append("<eBook><bid>").append(b.get("bid")).append("</bid>")
                .append("<bookName>").append(StubServer.esc(b.get("name"))).append("</bookName>")
                .append("<sku>").append(b.get("sku")).append("</sku>")
                .append("<Delivery-ID>").append(b.get("delivery")).append("</Delivery-ID>")
                .append("<bookVersion>").append(b.get("version")).append("</bookVersion>")
                .append("<eBookType>").append(b.get("type")).append("</eBookType>")
                .append("<eBookTypeUser>").append(StubServer.esc(b.get("typename"))).append("</eBookTypeUser>")
                .append("<vocnumber>").append(file == null ? 0 : file.vocabularies().size()).append("</vocnumber>")
                .append("<trial>").append(b.get("trial")).append("</trial>")
                .append("<hasTrial>").append(b.get("hastrial")).append("</hasTrial></eBook>");
    }

    private void appendDrama(StringBuilder xml, Map<String, String> d) {
        xml.append("<drama><dramaID>").append(d.get("drama")).append("</dramaID>")
                .append("<dramaName>").append(StubServer.esc(d.get("name"))).append("</dramaName>")
                .append("<dramaEpisodeNo>").append(d.get("episodeno")).append("</dramaEpisodeNo>")
                .append("<dramaDone>").append(d.get("done")).append("</dramaDone></drama>");
    }

    private Response bookList(Request r, Predicate<Map<String, String>> filter) {
        StringBuilder xml = new StringBuilder(listHead(r));
        for (Map<String, String> b : books) {
            if (filter.test(b)) {
                appendBook(xml, b);
            }
        }
        return Response.xml(xml.append("</mebooks>").toString());
    }

    private Response dramaList(Request r, Predicate<Map<String, String>> filter) {
        StringBuilder xml = new StringBuilder(listHead(r));
        for (Map<String, String> d : dramas) {
            if (filter.test(d)) {
                appendDrama(xml, d);
            }
        }
        return Response.xml(xml.append("</mebooks>").toString());
    }

    /** Movie search: by = 1 name, 2 type (genre), 3 actor, 4 year, 5 grade; over movies (type 8) and drama series. */
    private Response searchMovies(Request r) {
        String keyword = r.formParam("keyword").toLowerCase(Locale.ROOT);
        String column = new String[] {"name", "genre", "actors", "year", "grade"}[Math.max(1, Math.min(5, num(r.param("by")))) - 1];
        boolean exact = column.equals("year") || column.equals("grade");
        Predicate<Map<String, String>> match = row -> {
            String value = row.get(column).toLowerCase(Locale.ROOT);
            return keyword.length() > 0 && (exact ? value.equals(keyword) : value.contains(keyword));
        };
        StringBuilder xml = new StringBuilder(listHead(r));
        for (Map<String, String> b : books) {
            if ("8".equals(b.get("type")) && match.test(b)) {
                appendBook(xml, b);
            }
        }
        for (Map<String, String> d : dramas) {
            if (match.test(d)) {
                appendDrama(xml, d);
            }
        }
        return Response.xml(xml.append("</mebooks>").toString());
    }

    private Response description(String bid) {
        Map<String, String> b = book(bid);
        if (b == null) {
            return Response.notFound();
        }
        StringBuilder words = new StringBuilder();
        BookFile file = bookFiles.get(bid);
        if (file != null) {
            words.append("<p>").append(StubServer.esc(String.join(", ", file.vocabularies()))).append("</p>");
        }
        return Response.html(b.get("name"), "<p>" + StubServer.esc(b.get("description")) + "</p>" + words);
    }

    /**
     * Latest versions of the books named in the body ("bid1,bid2,..."), for EbookListParser. The shelf
     * names a drama series by its id: its version is that of its newest episode.
     */
    private Response versions(String body) {
        StringBuilder xml = new StringBuilder("<mebooks><error>0</error>");
        for (String bid : body.split(",")) {
            String version = null;
            for (Map<String, String> b : books) {
                boolean named = b.get("bid").equals(bid.trim()) || (num(b.get("type")) == 9 && b.get("category").equals(bid.trim()));
                if (named && (version == null || version.compareTo(b.get("version")) < 0)) {
                    version = b.get("version");
                }
            }
            if (version != null) {
                xml.append("<ebook><bid>").append(bid.trim()).append("</bid><bookVersion>")
                        .append(version).append("</bookVersion></ebook>");
            }
        }
        return Response.xml(xml.append("</mebooks>").toString());
    }

    Response cover(String name) {
        return picture(name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
    }

    /** The data folder's pictures/<name>.png: a plain placeholder, one colour for each cover, category and photo. */
    Response picture(String name) {
        try {
            return new Response(200, "image/png", Files.readAllBytes(new File(dir, "pictures/" + name + ".png").toPath()), null);
        } catch (IOException e) {
            return Response.notFound();
        }
    }

    /**
     * A book package: id is a book id, with "_50" for the trial edition (half the book) and a trailing
     * "X" when the app was not installed from Google Play. Honours "Range: bytes=N-" (resumed downloads).
     */
    Response download(String id, String range) {
        String bid = id;
        if (book(bid) == null && bid.endsWith("X")) {
            bid = bid.substring(0, bid.length() - 1);
        }
        String name = bid;
        boolean trial = false;
        if (book(bid) == null && bid.endsWith("_50")) {
            bid = bid.substring(0, bid.length() - 3);
            trial = true;
        }
        Map<String, String> b = book(bid);
        BookFile file = bookFiles.get(bid);
        byte[] quiz = quizFiles.get(bid);
        if (b == null || (file == null && quiz == null)) {
            return Response.notFound();
        }
        if (trial && file != null) {
            file = file.half();
        }
        int type = num(b.get("type"));
        String fileName = (type == 8 || type == 9) ? name + ".syd" : b.get("delivery") + "-01-03.syd";
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (file != null) {
            files.put(fileName, file.toSyd(b.get("name"), b.get("delivery")));
        }
        if (quiz != null) {
            files.put(b.get("delivery") + "-02-01.sqlite", quiz);
        }
        for (Map<String, String> a : audio) {
            if (a.get("bid").equals(bid)) {
                files.put(a.get("file"), BookFile.silence(num(a.get("seconds"))));
            }
        }
        byte[] zip = BookFile.zip(files);
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1).trim());
        }
        if (from <= 0) {
            return new Response(200, "application/zip", zip, null);
        }
        if (from >= zip.length) {
            return new Response(416, "text/plain", new byte[0], "bytes */" + zip.length);
        }
        return new Response(206, "application/zip", Arrays.copyOfRange(zip, (int) from, zip.length),
                "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
    }
}
