package server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The made-up data set of the server stand-in (StandInServer): stop names, the routes of each
 * service and the rules that make their runs and route-change news. Nothing here comes from the
 * real services.
 */
final class StandInData {

    static final String[] STOPS = {
            "Вокзал", "Улица Гагарина", "Рынок", "Школа № 5", "Поликлиника",
            "Стадион", "Площадь Победы", "Парк культуры", "Садовая улица", "Больница",
            "Библиотека", "Речной причал", "Улица Мира", "Кинотеатр «Октябрь»", "Почта",
            "Лесная улица", "Микрорайон Северный", "Депо", "Завод", "Новая улица"};

    /** Colour of the short runs: hex for the app API, a CSS name for the mosgortrans page. */
    static final String SHORT_RUN_HEX = "#C62828";
    static final String SHORT_RUN_CSS = "darkred";

    /**
     * kind: avto, trol, tram (city routes: the app API and mosgortrans), private, autoline.
     * stops: stop indexes in the forward direction (first == last makes a ring with one direction).
     * days: "both" (own weekend timetable), "daily" (the workdays timetable every day) or
     * "workdays" (no weekend service). first/last: minutes from midnight of the first and last
     * forward run from the first stop (past 1440 is after midnight).
     */
    record Route(String kind, String id, String number, int[] stops, String days, boolean coloured,
                 int first, int last, int workdaysInterval, int weekendInterval) {

        boolean ring() {
            return stops[0] == stops[stops.length - 1];
        }

        boolean runs(boolean weekend) {
            return !weekend || !days.equals("workdays");
        }

        /** Stop indexes of direction 0 (forward) or 1 (backward); a ring has no backward one. */
        int[] stops(int direction) {
            if (direction == 0) {
                return stops;
            }
            if (direction != 1 || ring()) {
                return new int[0];
            }
            int[] back = new int[stops.length];
            for (int i = 0; i < stops.length; i++) {
                back[i] = stops[stops.length - 1 - i];
            }
            return back;
        }

        /** "First stop - last stop" of the direction, "" when it has none. */
        String name(int direction) {
            int[] s = stops(direction);
            return s.length == 0 ? "" : STOPS[s[0]] + " - " + STOPS[s[s.length - 1]];
        }

        /** The stop the short runs end at: the last but one of the direction. */
        String shortRunEnd(int direction) {
            int[] s = stops(direction);
            return STOPS[s[s.length - 2]];
        }

        String kindName() {
            return switch (kind) {
                case "trol" -> "Троллейбус";
                case "tram" -> "Трамвай";
                default -> "Автобус";
            };
        }
    }

    static final List<Route> ROUTES = List.of(
            new Route("avto", "1034", "34", new int[]{0, 1, 2, 3, 4, 5}, "both", true, 5 * 60 + 10, 23 * 60 + 40, 12, 20),
            new Route("avto", "1091", "91к", new int[]{6, 7, 8, 9, 10}, "workdays", false, 6 * 60, 21 * 60, 15, 0),
            new Route("avto", "1902", "м2", new int[]{11, 12, 13, 14, 15, 16, 17}, "daily", false, 5 * 60 + 30, 24 * 60 + 40, 10, 10),
            new Route("trol", "2007", "7", new int[]{0, 18, 19, 8, 9}, "both", false, 5 * 60 + 40, 23 * 60 + 10, 14, 18),
            new Route("trol", "2028", "28", new int[]{2, 10, 14, 19, 1, 2}, "both", false, 6 * 60 + 5, 22 * 60 + 30, 20, 25),
            new Route("trol", "2033", "33к", new int[]{3, 4, 12, 16, 7}, "both", false, 5 * 60 + 50, 22 * 60, 16, 24),
            new Route("tram", "3003", "3", new int[]{5, 6, 11, 13, 15, 18}, "both", true, 5 * 60 + 20, 24 * 60 + 10, 9, 12),
            new Route("tram", "3017", "17", new int[]{17, 16, 9, 0, 19, 1, 2, 3}, "both", false, 5 * 60 + 35, 23 * 60 + 50, 11, 15),
            new Route("tram", "3100", "А", new int[]{4, 8, 12, 14, 18}, "daily", false, 6 * 60 + 15, 23 * 60, 13, 13),
            new Route("private", "211", "590", new int[]{0, 19, 13, 6, 11}, "both", false, 6 * 60, 22 * 60, 20, 30),
            new Route("private", "212", "818к", new int[]{15, 9, 3, 10, 2, 17}, "workdays", false, 6 * 60 + 30, 20 * 60 + 30, 25, 0),
            new Route("private", "213", "С5", new int[]{18, 5, 1, 12, 16}, "both", false, 7 * 60, 21 * 60, 30, 40),
            new Route("autoline", "501", "437м", new int[]{0, 7, 14, 11}, "both", false, 6 * 60, 23 * 60, 12, 18),
            new Route("autoline", "502", "509м", new int[]{6, 13, 5}, "both", false, 5 * 60 + 45, 22 * 60 + 30, 15, 20),
            new Route("autoline", "503", "577м", new int[]{16, 2, 9}, "workdays", false, 6 * 60 + 30, 21 * 60, 20, 0));

    /** The route of that kind with that id, or with that number when byNumber; null if none. */
    static Route route(String kind, String key, boolean byNumber) {
        for (Route r : ROUTES) {
            if (r.kind.equals(kind) && key.equals(byNumber ? r.number : r.id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Departures {minute of the service day, 1 for a short run} at the stop at position pos of
     * the direction: runs leave the first stop every interval from first (backward 7 min later,
     * weekend timetable 30 min later, plus shift) and take 3 min per stop. Every fifth run of a
     * coloured route is a short run ending at the last but one stop.
     */
    static List<int[]> departures(Route r, int direction, boolean weekend, int shift, int pos) {
        boolean weekendTimetable = weekend && r.days.equals("both");
        int interval = weekendTimetable ? r.weekendInterval : r.workdaysInterval;
        int start = r.first + (direction == 1 ? 7 : 0) + (weekendTimetable ? 30 : 0) + shift;
        int lastPos = r.stops(direction).length - 1;
        List<int[]> result = new ArrayList<>();
        for (int t = start, i = 0; t <= r.last + shift; t += interval, i++) {
            boolean shortRun = r.coloured && i % 5 == 4;
            if (!(shortRun && pos == lastPos)) {
                result.add(new int[]{t + 3 * pos, shortRun ? 1 : 0});
            }
        }
        return result;
    }

    /** Departures grouped by hour of the day, in service-day order (hours after midnight last). */
    static Map<Integer, List<int[]>> byHour(List<int[]> departures) {
        Map<Integer, List<int[]>> result = new LinkedHashMap<>();
        for (int[] d : departures) {
            result.computeIfAbsent((d[0] / 60) % 24, h -> new ArrayList<>()).add(d);
        }
        return result;
    }

    static String minutes(int t) {
        return String.format("%02d", t % 60);
    }

    static String hhmm(int t) {
        return String.format("%02d:%02d", (t / 60) % 24, t % 60);
    }

    // Route-change news: NEWS_COUNT items, id 1 the oldest, one every 4 days from NEWS_START.

    static final int NEWS_COUNT = 45;
    static final LocalDate NEWS_START = LocalDate.of(2024, 1, 10);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** The city route news item id is about (they take turns). */
    static Route newsRoute(int id) {
        return ROUTES.get((id - 1) % 9);
    }

    static LocalDate newsDate(int id) {
        return NEWS_START.plusDays(4L * (id - 1));
    }

    /** From three days after the news date; odd ids have an end date two weeks later. */
    static String newsDates(int id) {
        LocalDate from = newsDate(id).plusDays(3);
        return from.format(DATE) + (id % 2 == 1 ? " - " + from.plusDays(14).format(DATE) : "");
    }

    static String newsTitle(int id) {
        Route r = newsRoute(id);
        return switch (id % 3) {
            case 0 -> "Изменение схемы движения маршрута № " + r.number;
            case 1 -> "Временная отмена остановки «" + STOPS[r.stops[1]] + "»";
            default -> "Изменение расписания маршрута № " + r.number;
        };
    }

    /** Vehicle key (aBus, trlBus, tram) to route numbers; every fourth item names a second route. */
    static Map<String, List<String>> newsVehicles(int id) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        List<Route> routes = id % 4 == 0 ? List.of(newsRoute(id), ROUTES.get((id + 3) % 9)) : List.of(newsRoute(id));
        for (Route r : routes) {
            String key = r.kind.equals("avto") ? "aBus" : r.kind.equals("trol") ? "trlBus" : "tram";
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(r.number);
        }
        return result;
    }

    /** The notice text: "<p>" paragraphs. */
    static String newsText(int id) {
        Route r = newsRoute(id);
        String route = r.kindName().toLowerCase() + " № " + r.number + " (" + r.name(0) + ")";
        String first = switch (id % 3) {
            case 0 -> "В связи с ремонтом дороги " + route + " следует в обход через остановку «"
                    + STOPS[(r.stops[1] + 7) % STOPS.length] + "».";
            case 1 -> "В связи с благоустройством остановка «" + STOPS[r.stops[1]] + "» временно не обслуживается: "
                    + route + " проезжает её без остановки.";
            default -> "Изменяется расписание: " + route + " в часы пик ходит с интервалом " + r.workdaysInterval + " мин.";
        };
        return "<p>Сроки: " + newsDates(id) + ".<p>" + first + "<p>Приносим извинения за временные неудобства.";
    }
}
