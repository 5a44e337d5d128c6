package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("unchecked")
class AsonTest {
	final Ason ason = new Ason();
	final Map<String, Object> servers = parse("{'servers':["
			+ "{'id':'s1','name':'web','tenant_id':'p1','image':{'id':'i1'},'ram':2048,'up':true},"
			+ "{'id':'s2','name':'db','tenant_id':'p2','image':{'id':'i2'},'ram':4096},"
			+ "{'id':'s3','name':'batch','tenant_id':'p1','image':{'id':'i1'},'ram':512,'up':false}]}");

	private Map<String, Object> parse(String singleQuoted) {
		return (Map<String, Object>) ason.fromJson(singleQuoted.replace('\'', '"'));
	}

	private Object json(String path) throws InvalidJsonPathException {
		return Ason.getJson(servers, path, null);
	}

	private List<Object> ids(String path) throws InvalidJsonPathException {
		Object found = json(path);
		if (found instanceof Map)
			return List.of(((Map<String, Object>) found).get("id"));
		return ((Collection<Map<String, Object>>) found).stream().map(m -> m.get("id")).toList();
	}

	@Test
	void jsonRoundTripsThroughTextAndPrettyText() {
		String text = ason.toJson(servers);
		assertTrue(text.startsWith("{\"servers\":[{\"id\":\"s1\""), text);
		assertEquals(text, ason.toJson(ason.fromJson(text)));
		String pretty = ason.prettyJson(servers);
		assertTrue(pretty.contains("\n"));
		assertEquals(text, ason.toJson(ason.fromJson(pretty)));

		Map<String, Object> odd = Map.of("say \"hi\" \\ ok\n", "C:\\temp\\x\tend\u0001\u001f\u000b", "tail", "ends with \\");
		assertEquals(odd, ason.fromJson(ason.toJson(odd)));
		assertEquals(odd, ason.fromJson(ason.prettyJson(odd)));
		assertEquals(Map.of("url", "http://h/v3"), ason.fromJson("{\"url\":\"http:\\/\\/h\\/v3\"}"));
	}

	@Test
	void commentsAndLiteralsInOtherBasesParse() {
		assertEquals(List.of(1, 2), ((List<Number>) ason.fromJson("[1, /* a, b] { */ 2]")).stream().map(Number::intValue).toList());
		assertEquals(List.of(12, 3), ((List<Number>) ason.fromJson("[12/* c */, 3]")).stream().map(Number::intValue).toList());
		assertEquals(List.of(1, 2), ((List<Number>) ason.fromJson("[\n// first\n 1, 2]")).stream().map(Number::intValue).toList());
		assertEquals(0.875, ((List<Number>) ason.fromJson("[0o0.7]")).get(0).doubleValue());
		assertEquals((byte) 5, ason.fromJson("5", byte.class));
	}

	@Test
	void parsedAndEvaluatedMapsGiveWhatGetGivesThroughEveryCall() {
		Map<String, Object> m = parse("{'n':3,'ref':'$.n','l':[1,2]}");
		assertEquals(List.of(m.get("n"), m.get("n"), m.get("l")), List.copyOf(m.values()));
		Map<String, Object> seen = new java.util.HashMap<>();
		m.forEach(seen::put);
		assertEquals(Map.of("n", m.get("n"), "ref", m.get("n"), "l", m.get("l")), seen);
		assertEquals(m.get("n"), m.getOrDefault("ref", null));
		List<Object> l = (List<Object>) m.get("l");
		assertEquals(List.of(l.get(0), l.get(1)), l.stream().toList());
		assertEquals(parse("{ 'n' : 3, 'ref' : '$.n', 'l' : [ 1, 2 ] }"), m);
		assertEquals(parse("{ 'n' : 3, 'ref' : '$.n', 'l' : [ 1, 2 ] }").hashCode(), m.hashCode());

		Map<String, Object> tmpl = new java.util.HashMap<>(Map.of("a", 2, "b", "$.a * 3"));
		Map<String, Object> e = ExpressionParser.eval(tmpl);
		assertEquals(List.of(2, 6), e.values().stream().sorted().toList());
		e.forEach(seen::put);
		assertEquals(6, seen.get("b"));
	}

	@Test
	void slicesAndCommaListsKeepTheirOrder() throws InvalidJsonPathException {
		Map<String, Object> m = parse("{'order':['c','b','a'],'maps':[{'i':3},{'i':2},{'i':1}],'dup':[1,1,2],"
				+ "'small':[{'v':0.0003},{'v':0.0001},{'v':0.0002}],'l':[null,{'s':''}]}");
		assertEquals(List.of("c", "b", "a"), List.copyOf((Collection<Object>) Ason.getJson(m, "$.order[0:3]", null)));
		assertEquals(List.of("a", "c"), List.copyOf((Collection<Object>) Ason.getJson(m, "$.order[2,0]", null)));
		assertEquals(3, ((Collection<Object>) Ason.getJson(m, "$.dup[0:3]", null)).size());
		assertEquals(List.of("c", "c"), List.copyOf((Collection<Object>) Ason.getJson(m, "$.order[0,0]", null)));
		assertEquals(0.0002, ((Number) Ason.getJson(m, "$.small[mean(@.v)]", null)).doubleValue(), 1e-9);
		assertEquals(List.of(3, 2, 1), ((Collection<Number>) Ason.getJson(m, "..i", null)).stream().map(Number::intValue).toList());
		assertEquals("", Ason.getJson(m, "$.l[1].s.toString()", null));
		assertTrue(Ason.getJPaths(m).contains("$.l.[1].s"));
		assertEquals(2, ((List<Object>) m.get("l")).stream().count());
		assertEquals(List.of(3, 2, 1), ((Collection<Map<String, Object>>) Ason.getJson(m, "$.maps[0:3]", null)).stream()
				.map(i -> ((Number) i.get("i")).intValue()).toList());
	}

	@Test
	void setJsonAddsAMissingLastKey() throws InvalidJsonPathException {
		Map<String, Object> m = new java.util.HashMap<>(Map.of("a", 1));
		Ason.setJson(m, "$.tax", 18);
		assertEquals(Map.of("a", 1, "tax", 18), m);
	}

	@Test
	void propertiesLoadFromClasspathAndFromANamedPath(@TempDir Path dir) throws Exception {
		assertEquals("classpath", Ason.getStr(Ason.loadProperties("asontest.json"), "from.where", null));
		Path file = dir.resolve("elsewhere.json");
		Files.writeString(file, "{\"from\":{\"where\":\"file\"}}");
		System.setProperty("asontest.json", file.toString());
		try {
			assertEquals("file", Ason.getStr(Ason.loadProperties("asontest.json"), "from.where", null));
		} finally {
			System.clearProperty("asontest.json");
		}
		assertNull(Ason.loadProperties("missing.json"));
	}

	@Test
	void listPathWithProjectionAndFilter() throws InvalidJsonPathException {
		Collection<Map<String, Object>> l = (Collection<Map<String, Object>>) json(
				"$.servers[?(@.tenant_id=='p1')].{'name->name','image.id->imageid'}");
		assertEquals(List.of(Map.of("name", "web", "imageid", "i1"), Map.of("name", "batch", "imageid", "i1")), l);
	}

	@Test
	void gettersReadDottedKeysWithDefaults() {
		Map<String, Object> s = parse(
				"{'a':{'b':'x','n':5,'t':'true','l':[{'k':1}],'arr':['p','q']}}");
		assertEquals("x", Ason.getStr(s, "a.b", null));
		assertEquals("d", Ason.getStr(s, "a.c", "d"));
		assertEquals("x", Ason.getObj(s, "a", null).get("b"));
		assertEquals(1, Ason.getList(s, "a.l", null).size());
		assertEquals(List.of("p", "q"), List.copyOf(Ason.getArray(s, "a.arr", null)));
		assertTrue(Ason.getBoolean(s, "a.t", false));
		assertEquals(5, Ason.getNumber(s, "a.n", 0).intValue());
		assertEquals(7, Ason.getNumber(s, "a.b.c", 7).intValue());
	}

	@Test
	void filterConditionsCompareNumbersByValueAndTextAsText() throws InvalidJsonPathException {
		assertEquals(List.of("s2"), ids("$.servers[?(@.tenant_id!='p1')]"));
		assertEquals(List.of("s1", "s2"), ids("$.servers[?(@.ram>=2048)]"));
		assertEquals(List.of("s2"), ids("$.servers[?(@.ram>2048)]"));
		assertEquals(List.of("s3"), ids("$.servers[?(@.ram<2048)]"));
		assertEquals(List.of("s1", "s3"), ids("$.servers[?(@.ram<=2048)]"));
		assertEquals(List.of("s3"), ids("$.servers[?(@.ram==512)]"));
		assertEquals(List.of("s1", "s3"), ids("$.servers[?(@.up)]"));
		assertEquals(List.of("s2"), ids("$.servers[?(!@.up)]"));
		assertEquals(List.of("s1", "s3"), ids("$.servers[?({\"tenant_id\":\"p1\"})]"));
		assertEquals(List.of("s2"), ids("$.servers[?(@.name>'c' && @.name<'e')]"));
	}

	@Test
	void conditionChainsReadLeftToRight() throws InvalidJsonPathException {
		assertEquals(List.of("s1", "s2"), ids("$.servers[?(@.ram>1000 && @.tenant_id=='p1' || @.name=='db')]"));
		assertEquals(List.of("s1"), ids("$.servers[?(@.name=='batch' || @.tenant_id=='p1' && @.ram>1000)]"));
		assertEquals(List.of(), ids("$.servers[?(@.ram>1000 && @.tenant_id=='p3')]"));
	}

	@Test
	void billTemplateExpressionsEvaluate() {
		Map<String, Object> tmpl = Map.of("amount", "$.resource.billablehrs * $.pricing.price", "hrs",
				"$.resource.billablehrs", "mixed", "$.resource.billablehrs - 4 + 2 * 3", "paren",
				"$.pricing.price * (2 + $.resource.billablehrs)", "neg", "$.pricing.price * -$.resource.billablehrs",
				"div", "$.resource.billablehrs / 4", "subs", "$.resource.billablehrs - 4 - 2", "divs",
				"$.resource.billablehrs / 5 / 2", "mltdiv", "$.resource.billablehrs * 3 / 4", "divmod", "$.resource.billablehrs / 2 % 3");
		Map<String, Object> m = new java.util.HashMap<>(tmpl);
		m.put("resource", Map.of("billablehrs", 10));
		m.put("pricing", Map.of("price", 0.5));
		m.put("keyed", "$.resource['billablehrs'] * '2'");
		Map<String, Object> r = ExpressionParser.eval(m);
		assertEquals(5.0, ((Number) r.get("amount")).doubleValue());
		assertEquals(10, ((Number) r.get("hrs")).intValue());
		assertEquals(12, ((Number) r.get("mixed")).intValue());
		assertEquals(6.0, ((Number) r.get("paren")).doubleValue());
		assertEquals(-5.0, ((Number) r.get("neg")).doubleValue());
		assertEquals(2, ((Number) r.get("div")).intValue());
		assertEquals(4, ((Number) r.get("subs")).intValue());
		assertEquals(1, ((Number) r.get("divs")).intValue());
		assertEquals(7, ((Number) r.get("mltdiv")).intValue());
		assertEquals(2, ((Number) r.get("divmod")).intValue());
		assertEquals(20, ((Number) r.get("keyed")).intValue());
	}

	@Test
	void malformedInputIsRefused() {
		assertThrows(JsonParseException.class, () -> ason.fromJson("{'a':[1,2}"));
		assertThrows(JsonParseException.class, () -> ason.fromJson("{'a' 1}"));
		assertThrows(InvalidJsonPathException.class, () -> json("$.servers[?(@.id=='s1')"));
		assertThrows(InvalidJsonPathException.class, () -> ExpressionParser.parse("(1 + 2"));
		assertThrows(InvalidJsonPathException.class, () -> ExpressionParser.parse("1 +"));
		assertThrows(InvalidJsonPathException.class, () -> ExpressionParser.parse(" "));
	}
}
