/*
 * Tests the ps103x2p converter end to end. Each test builds XML from small helpers, writes it to a
 * temporary file, runs ps103x2p.main and reopens the PDF with PdfReader. It then checks page
 * count, page size, the resource dictionaries or raw content-stream text. Positions are given in
 * inches from the top-left corner: on A4, x=1 becomes 72 and y=1 becomes 842 - 72 = 770.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;

// Testes dos trabalhos do ps103x2p: cada um converte um xml e le o pdf de volta.
public class ps103x2pTest
{
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so the fixed file
	 * names never clash between tests.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	// Monta um elemento com o primeiro campo colado na tag e os outros um por linha.
	private static String elemento(String nome, String... campos)
	{
		String xml = "<" + nome + ">";
		// Fields come as name/value pairs, so an odd count overruns the array. For example,
		// elemento("a", "x", "1") yields "<a><x>1</x>\n</a>\n".
		for (int i = 0; i < campos.length; i += 2)
			xml += "<" + campos[i] + ">" + campos[i + 1] + "</" + campos[i] + ">\n";
		return xml + "</" + nome + ">\n";
	}

	private static String texto(String x, String y, String fonte, String atrib, String buf)
	{
		return elemento("texto", "x", x, "y", y, "fonte", fonte, "atrib", atrib, "buf", buf);
	}

	// Grava o xml (com um comentario antes da raiz), chama o ps103x2p e le o pdf gerado.
	private PdfReader converte(String corpo) throws Exception
	{
		// Both paths are fixed, so repeated calls within one test overwrite the previous XML and
		// PDF.
		File xml = new File(pasta.getRoot(), "teste.xml");
		File pdf = new File(pasta.getRoot(), "teste.pdf");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- teste -->\n<relatorio>\n" + corpo + "</relatorio>\n").getBytes(StandardCharsets.UTF_8));
		ps103x2p.main(new String[] { xml.getPath(), pdf.getPath() });
		return new PdfReader(pdf.getPath());
	}

	private static String conteudo(PdfReader reader, int pagina) throws Exception
	{
		// Decodes the raw content stream so that substring checks can match drawing operators and
		// literal strings exactly.
		return new String(reader.getPageContent(pagina), "Cp1252");
	}

	private static PdfDictionary recursos(PdfReader reader, PdfName tipo)
	{
		// Only page 1's resources are read, so these helpers fit single-page documents.
		PdfDictionary recursos = (PdfDictionary) PdfReader.getPdfObject(reader.getPageN(1).get(PdfName.RESOURCES));
		return (PdfDictionary) PdfReader.getPdfObject(recursos.get(tipo));
	}

	private static float largura(PdfDictionary formas, String nome)
	{
		PdfDictionary forma = (PdfDictionary) PdfReader.getPdfObject(formas.get(new PdfName(nome)));
		// Returns the third BBox entry, the upper-right x of the form.
		return ((PdfNumber) ((PdfArray) forma.get(PdfName.BBOX)).getArrayList().get(2)).floatValue();
	}

	@Test
	public void usoComArgumentosErrados() throws Exception
	{
		File pdf = new File(pasta.getRoot(), "teste.pdf");
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		PrintStream antes = System.out;
		// Standard output is redirected to capture the usage text and is restored in finally even
		// if main throws.
		System.setOut(new PrintStream(saida, true));
		try
		{
			// Three arguments instead of two must print the usage line and produce no PDF.
			ps103x2p.main(new String[] { "teste.xml", pdf.getPath(), "a mais" });
		}
		finally
		{
			System.setOut(antes);
		}
		assertTrue(saida.toString().contains("Uso: ps103x2p <arquivo xml> <arquivo pdf>"));
		assertFalse(pdf.exists());
	}

	@Test
	public void paginasSeparadasPorSaltaPagina() throws Exception
	{
		// A ultima pagina sai mesmo sem salta_pagina no fim.
		PdfReader reader = converte(texto("1", "1", "A12", "R", "um") + "<salta_pagina/>\n"
				+ texto("1", "1", "A12", "R", "dois"));
		// The text after salta_pagina must land on its own page and not leak into the first.
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(conteudo(reader, 1).contains("(um)Tj"));
		assertFalse(conteudo(reader, 1).contains("(dois)"));
		assertTrue(conteudo(reader, 2).contains("(dois)Tj"));
		assertFalse(conteudo(reader, 2).contains("(um)"));
	}

	@Test
	public void linhaCheiaETracejada() throws Exception
	{
		String pagina = conteudo(converte(elemento("linha", "x1", "1", "y1", "1", "x2", "2", "y2", "2", "espessura", "1")
				+ elemento("linha", "x1", "1", "y1", "3", "x2", "2", "y2", "3", "espessura", "-1") + "<linha/>\n<salta_pagina/>\n"), 1);
		// From (1,1) to (2,2): x 1→72, 2→144; y 1→770, 2→698.
		assertTrue(pagina.contains("[] 3 d\n72 770 m\n144 698 l\nS"));
		// A negative espessura gives a [3 3] dash. Both ends at y=3 map to 842 - 216 = 626.
		assertTrue(pagina.contains("[3 3] 0 d\n72 626 m\n144 626 l\nS"));
	}

	@Test
	public void retanguloCinzaComBorda() throws Exception
	{
		String pagina = conteudo(converte(elemento("retangulo", "x1", "1", "y1", "1", "x2", "3", "y2", "2", "cinza", "20", "borda", "2")
				+ elemento("retangulo", "x1", "4", "y1", "1", "x2", "5", "y2", "2", "cinza", "0", "borda", "0") + "<salta_pagina/>\n"), 1);
		// cinza 20 gives fill 1 - 0.20 = 0.8. The fill is inset by 0.7 on every side: 72 + 0.7 =
		// 72.7, and width 144 - 1.4 = 142.6.
		assertTrue(pagina.contains("0.8 g\n72.7 769.3 142.6 -70.6 re\nf"));
		// borda 2 becomes a 1.4 line width.
		assertTrue(pagina.contains("1.4 w"));
		// The bottom edge at y=2 (698) runs from 72.7 to 216 - 0.7 = 215.3.
		assertTrue(pagina.contains("72.7 698 m\n215.3 698 l\nS"));
		// Sem cinza e sem borda o segundo nao e preenchido nem contornado.
		assertEquals(1, pagina.split(" re\n").length - 1);
		// The bordered rectangle is stroked as four separate segments, not as a second re.
		assertEquals(4, pagina.split(" m\n").length - 1);
	}

	@Test
	public void textoNasFontesEAtributos() throws Exception
	{
		PdfReader reader = converte(texto("1", "1", "A12", "N", "Negrito") + texto("1", "2", "A10", "I", "Italico")
				+ texto("1", "3", "A10", "R", "Normal") + texto("1", "4", "C8", "N", "Courier negrito")
				+ texto("1", "5", "C8", "I", "Courier italico") + texto("1", "6", "C8", "R", "Courier") + "<salta_pagina/>\n");
		// A12 bold maps to F1 at size 12. C8 bold at y=4 maps to F4 at 842 - 288 = 554.
		assertTrue(conteudo(reader, 1).contains("/F1 12 Tf\n1 0 0 1 72 770 Tm\n(Negrito)Tj"));
		assertTrue(conteudo(reader, 1).contains("/F4 8 Tf\n1 0 0 1 72 554 Tm\n(Courier negrito)Tj"));
		PdfDictionary fontes = recursos(reader, PdfName.FONT);
		List<String> nomes = new ArrayList<String>();
		for (int i = 1; i <= 6; i++)
			nomes.add(((PdfDictionary) PdfReader.getPdfObject(fontes.get(new PdfName("F" + i)))).get(PdfName.BASEFONT).toString());
		// Fonts F1 to F6 follow the order A/C crossed with N/I/R used in the XML.
		assertEquals("[/Helvetica-Bold, /Helvetica-Oblique, /Helvetica, /Courier-Bold, /Courier-Oblique, /Courier]", nomes.toString());
	}

	@Test
	public void imagemNaCaixaEEmTamanhoNatural() throws Exception
	{
		File png = new File(pasta.getRoot(), "logo.png");
		// A 100 x 50 pixel blank PNG.
		ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		String pagina = conteudo(converte(elemento("imagem", "x", "1", "y", "1", "dx", "300", "dy", "300", "arquivo", png.getPath())
				+ elemento("imagem", "x", "1", "y", "3", "dx", "0", "dy", "0", "arquivo", png.getPath())
				+ elemento("imagem", "x", "1", "y", "5", "dx", "0", "dy", "0", "arquivo", "nao existe.png") + "<salta_pagina/>\n"), 1);
		assertTrue(pagina.contains("q 65.61 0 0 32.81 72 737.2 cm /img0 Do Q"));
		// With dx and dy of 0 the image keeps its natural size: 100 x 50 pixels become 24 x 12.
		// Its bottom sits at 626 - 12 = 614, so y marks the image's top edge.
		assertTrue(pagina.contains("q 24 0 0 12 72 614 cm /img1 Do Q"));
		// Arquivo que nao existe e ignorado e o resto da pagina sai.
		assertEquals(2, pagina.split(" Do ").length - 1);
	}

	@Test
	public void codigoDeBarrasI25E128() throws Exception
	{
		PdfReader reader = converte(elemento("codbar", "x", "1", "y", "1", "altura", "2", "tipo", "i25", "conteudo", "12345678")
				+ elemento("codbar", "x", "1", "y", "3", "altura", "2", "tipo", "128", "conteudo", "12345678") + "<salta_pagina/>\n");
		// Both barcodes are drawn as form XObjects placed by cm at x=72.
		assertTrue(conteudo(reader, 1).contains("q 1 0 0 1 72 724.34 cm /Xf1 Do Q\nq 1 0 0 1 72 580.34 cm /Xf2 Do Q"));
		// Larguras: i25 com N 2 tem 64 modulos de 0.8; Code 128 (conjunto C) tem 79.
		assertEquals(51.2f, largura(recursos(reader, PdfName.XOBJECT), "Xf1"), 0.001f);
		assertEquals(63.2f, largura(recursos(reader, PdfName.XOBJECT), "Xf2"), 0.001f);
	}

	@Test
	public void formatoA4OuCarta() throws Exception
	{
		// An absent or empty formato both give A4; CARTA gives letter size.
		String[] formatos = { "", "<formato/>\n", "<formato>CARTA</formato>\n" };
		float[][] tamanhos = { { 595, 842 }, { 595, 842 }, { 612, 792 } };
		for (int i = 0; i < formatos.length; i++)
		{
			PdfReader reader = converte(formatos[i] + texto("1", "1", "A12", "R", "topo") + "<salta_pagina/>\n");
			assertEquals(1, reader.getNumberOfPages());
			assertEquals(tamanhos[i][0], reader.getPageSize(1).width(), 0);
			assertEquals(tamanhos[i][1], reader.getPageSize(1).height(), 0);
			// The first text line always sits one inch below the top, at height - 72: 770 for A4
			// and 720 for letter.
			assertTrue(conteudo(reader, 1).contains("1 0 0 1 72 " + (int) (tamanhos[i][1] - 72) + " Tm\n(topo)Tj"));
		}
	}
}
