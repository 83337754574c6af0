/*
 * Stands in for the company's server that the app talks to (http://servidor.example:8080, see
 * URLConexao): the login page /sistema/acesso_usuario_mobile.jsp and, under each company's link
 * (ds_link, e.g. /empresa1), carga_mobile.jsp, receber_os_servico_mobile.jsp and
 * receber_equipamento_mobile.jsp. It keeps the data of stubs/dados.json in memory, answers from it
 * and stores what the app sends, so later downloads return it.
 *
 * Wire format, as the app reads and writes it: form posts in ISO-8859-1; with compactado=S the
 * reply body is Base64 of the gzip of the reply text (ISO-8859-1); a reply whose first line starts
 * with "ERRO" is an error the app shows. Sent payloads are Base64 of the gzip of Gson JSON.
 *
 * Start on its own:  java -cp <gson-2.10.1.jar> stubs/java/servidor/ServidorXP.java [data file]
 * In a test:         ServidorXP.iniciar(); ... ServidorXP.recarregar();
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ServidorXP {

    public static final String ENDERECO = "127.0.0.1";
    public static final int PORTA = 8080;
    /** Relative to the working directory, which is the project root for Maven and for main. */
    public static final String ARQUIVO_DADOS = "stubs/dados.json";

    private static final Charset ISO = StandardCharsets.ISO_8859_1;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** How the app sends service dates (ServicoDAO.obterOSServico turns them into this). */
    private static final DateTimeFormatter DATA_APP =
            DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    /** How the app stores service dates, and so how downloads carry them. */
    private static final DateTimeFormatter DATA_SERVIDOR =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

    private static HttpServer servidor;
    private static Path arquivoDados = Path.of(ARQUIVO_DADOS);
    private static Dados dados;
    private static final List<AcessoRegistrado> acessos = new ArrayList<>();
    private static int proximoControleProducao;
    private static int proximaImagemServico;
    private static int proximaFotoEntidade;

    private ServidorXP() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            arquivoDados = Path.of(args[0]);
        }
        iniciar();
        System.out.println("Servidor XP em http://" + ENDERECO + ":" + PORTA + " com os dados de " + arquivoDados.toAbsolutePath());
        Thread.currentThread().join(); // runs until the process is stopped
    }

    // ---------------------------------------------------------------- use from tests

    /**
     * Starts the server once on 127.0.0.1:8080 with the data file; later calls only make sure the
     * requests reach this class. The port is taken once per process: when a test runner has loaded
     * this class again in another class loader, that copy takes over the server already listening
     * (kept in the system properties) instead of failing to bind the port.
     */
    public static synchronized void iniciar() throws IOException {
        if (servidor == null) {
            recarregar();
            Object emUso = System.getProperties().get(ServidorXP.class.getName());
            if (emUso instanceof HttpServer) {
                servidor = (HttpServer) emUso;
            } else {
                servidor = HttpServer.create(new InetSocketAddress(ENDERECO, PORTA), 0);
                servidor.start();
                System.getProperties().put(ServidorXP.class.getName(), servidor);
            }
        }
        try {
            servidor.removeContext("/");
        } catch (IllegalArgumentException semContexto) {
            // first call: nothing to replace
        }
        servidor.createContext("/", ServidorXP::atender);
    }

    /** Puts the data back as the data file has it and forgets the registered accesses. */
    public static synchronized void recarregar() throws IOException {
        try (Reader leitor = Files.newBufferedReader(arquivoDados, StandardCharsets.UTF_8)) {
            dados = GSON.fromJson(leitor, Dados.class);
        }
        acessos.clear();
        proximoControleProducao = 1;
        proximaImagemServico = 1;
        proximaFotoEntidade = 1;
        for (OS os : dados.oss) {
            for (Servico servico : os.servicos) {
                for (Execucao execucao : servico.execucoes) {
                    proximoControleProducao = Math.max(proximoControleProducao, execucao.idOsServicoControleProducao + 1);
                    for (ImagemServico imagem : execucao.imagens) {
                        proximaImagemServico = Math.max(proximaImagemServico, imagem.idOsServicoImagem + 1);
                    }
                }
            }
            for (FotoEntidade foto : os.fotosEntidade) {
                foto.idOs = os.idOs;
                proximaFotoEntidade = Math.max(proximaFotoEntidade, foto.idFotoEntidade + 1);
            }
        }
    }

    /** The lowest nr_versao_code_app the login accepts; below it the login answers ATUALIZACAO NECESSARIA. */
    public static synchronized void definirVersaoMinima(int versaoMinimaApp) {
        dados.versaoMinimaApp = versaoMinimaApp;
    }

    /** A copy of the OS as the server holds it now (services, executions, images, equipment, photos), or null. */
    public static synchronized OS os(int idOs) {
        for (OS os : dados.oss) {
            if (os.idOs == idOs) {
                return GSON.fromJson(GSON.toJson(os), OS.class);
            }
        }
        return null;
    }

    /** The accesses registered since the last start or reload, oldest first. */
    public static synchronized List<AcessoRegistrado> acessosRegistrados() {
        return List.copyOf(acessos);
    }

    // ---------------------------------------------------------------- HTTP

    private static void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        int status = 200;
        String resposta;
        try {
            p = lerFormulario(troca);
            synchronized (ServidorXP.class) {
                resposta = responder(caminho, p);
            }
            if (resposta == null) {
                status = 404;
                resposta = "ERRO: Página não encontrada: " + caminho;
            }
        } catch (Falha f) {
            resposta = "ERRO: " + f.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            resposta = "ERRO: " + e;
        }
        System.out.println(caminho + " " + p.getOrDefault("tipo_carga", "") + " -> " + resumo(resposta));

        byte[] corpo = "S".equals(p.get("compactado")) ? compactar(resposta) : resposta.getBytes(ISO);
        troca.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        troca.sendResponseHeaders(status, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    /** The reply text for a page, or null when there is no such page. */
    private static String responder(String caminho, Map<String, String> p) {
        if (caminho.equals("/sistema/acesso_usuario_mobile.jsp")) {
            return acessoUsuario(p);
        }
        int barra = caminho.lastIndexOf('/');
        String link = caminho.substring(0, barra);
        switch (caminho.substring(barra + 1)) {
            case "carga_mobile.jsp":
                return carga(empresaDoLink(link), p);
            case "receber_os_servico_mobile.jsp":
                return receberOsServico(empresaDoLink(link), p);
            case "receber_equipamento_mobile.jsp":
                return receberEquipamento(empresaDoLink(link), p);
            default:
                return null;
        }
    }

    /** Form pairs of the body (and of the query, if any), decoded as ISO-8859-1 unless the request names a charset. */
    private static Map<String, String> lerFormulario(HttpExchange troca) throws IOException {
        Charset charset = ISO;
        String tipo = troca.getRequestHeaders().getFirst("Content-Type");
        if (tipo != null && tipo.toLowerCase().contains("charset=")) {
            charset = Charset.forName(tipo.substring(tipo.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
        }
        Map<String, String> pares = new HashMap<>();
        String consulta = troca.getRequestURI().getRawQuery();
        try (InputStream corpo = troca.getRequestBody()) {
            String texto = new String(corpo.readAllBytes(), ISO);
            for (String origem : new String[]{consulta == null ? "" : consulta, texto}) {
                for (String par : origem.split("&")) {
                    if (par.isEmpty()) {
                        continue;
                    }
                    int igual = par.indexOf('=');
                    String nome = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), charset);
                    String valor = igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), charset);
                    pares.put(nome, valor);
                }
            }
        }
        return pares;
    }

    // ---------------------------------------------------------------- /sistema/acesso_usuario_mobile.jsp

    /** With a password: the login (LOGIN). Without one: an access to register (REGISTRAR_ACESSO). */
    private static String acessoUsuario(Map<String, String> p) {
        String login = texto(p, "login");
        String senha = texto(p, "senha");
        if (senha.isEmpty()) {
            return registrarAcesso(login, p);
        }
        Usuario usuario = usuarioDoLogin(login);
        if (usuario == null || !usuario.senhaMd5.equalsIgnoreCase(senha)) {
            throw new Falha("Login/Senha inválidos.");
        }
        if (inteiro(p, "nr_versao_code_app") < dados.versaoMinimaApp) {
            throw new Falha("ATUALIZACAO NECESSARIA");
        }
        // First line the user's name, then one line per company (EmpresaDAO.alimentarEmpresas).
        StringBuilder resposta = new StringBuilder(usuario.nome);
        for (Vinculo vinculo : usuario.vinculos) {
            Empresa empresa = empresaDoLink(vinculo.dsLink);
            resposta.append('\n').append(empresa.idSistemaProtheus)
                    .append('\t').append(empresa.dsSistemaProtheus)
                    .append('\t').append(empresa.dsLink)
                    .append('\t').append(empresa.idMobileEntidade);
        }
        return resposta.toString();
    }

    private static String registrarAcesso(String login, Map<String, String> p) {
        if (usuarioDoLogin(login) == null) {
            throw new Falha("Usuário " + login + " não encontrado.");
        }
        acessos.add(new AcessoRegistrado(login, texto(p, "nm_funcionario_acesso"), texto(p, "imei"),
                texto(p, "ds_modelo_aparelho"), texto(p, "ds_versao_android"), texto(p, "ds_versao_app"),
                inteiro(p, "nr_versao_code_app"), inteiro(p, "id_sistema_protheus"), inteiro(p, "id_mobile_entidade"),
                decimal(p, "vl_acesso_latitude"), decimal(p, "vl_acesso_longitude"), decimal(p, "vl_acesso_precisao"),
                LocalDateTime.now().withNano(0).format(DATA_SERVIDOR)));
        return "OK";
    }

    // ---------------------------------------------------------------- <link>/carga_mobile.jsp

    private static String carga(Empresa empresa, Map<String, String> p) {
        Usuario usuario = usuarioDaCarga(empresa, p);
        String tipoCarga = texto(p, "tipo_carga");
        switch (tipoCarga) {
            case "EMPRESA_FUNCIONARIO":
                return linhaEmpresaFuncionario(empresa, usuario.vinculo(empresa));
            case "LISTA_OS": {
                List<Integer> ids = new ArrayList<>();
                for (OS os : ossDoUsuario(empresa, usuario)) {
                    ids.add(os.idOs);
                }
                return GSON.toJson(ids);
            }
            case "OS": {
                List<Integer> pedidas;
                try {
                    pedidas = GSON.fromJson(texto(p, "idOSs"), new TypeToken<List<Integer>>() { }.getType());
                } catch (RuntimeException e) {
                    throw new Falha("Lista de OSs inválida: " + texto(p, "idOSs"));
                }
                List<DadosOS> lista = new ArrayList<>();
                for (OS os : ossDoUsuario(empresa, usuario)) {
                    if (pedidas != null && pedidas.contains(os.idOs)) {
                        lista.add(dadosOS(os));
                    }
                }
                return GSON.toJson(lista);
            }
            case "LISTA_FOTO_ENTIDADE_OS": {
                List<FotoDaOS> lista = new ArrayList<>();
                for (OS os : ossDoUsuario(empresa, usuario)) {
                    for (FotoEntidade foto : os.fotosEntidade) {
                        lista.add(new FotoDaOS(os.idOs, foto.idFotoEntidade, foto.dsFotoEntidade));
                    }
                }
                return GSON.toJson(lista);
            }
            case "FOTO_ENTIDADE": {
                int idFotoEntidade = inteiro(p, "idFotoEntidade");
                for (OS os : ossDoUsuario(empresa, usuario)) {
                    for (FotoEntidade foto : os.fotosEntidade) {
                        if (foto.idFotoEntidade == idFotoEntidade) {
                            return GSON.toJson(foto);
                        }
                    }
                }
                throw new Falha("Foto da entidade " + idFotoEntidade + " não encontrada.");
            }
            default:
                throw new Falha("Tipo de carga desconhecido: " + tipoCarga);
        }
    }

    /** The user is id_funcionario when above 0, else login and password (as the first access sends them). */
    private static Usuario usuarioDaCarga(Empresa empresa, Map<String, String> p) {
        int idFuncionario = inteiro(p, "id_funcionario");
        if (idFuncionario > 0) {
            for (Usuario usuario : dados.usuarios) {
                Vinculo vinculo = usuario.vinculo(empresa);
                if (vinculo != null && vinculo.idFuncionario == idFuncionario) {
                    return usuario;
                }
            }
            throw new Falha("Funcionário " + idFuncionario + " não encontrado em " + empresa.nmEmpresa + ".");
        }
        Usuario usuario = usuarioDoLogin(texto(p, "login"));
        if (usuario == null || !usuario.senhaMd5.equalsIgnoreCase(texto(p, "senha"))) {
            throw new Falha("Login/Senha inválidos.");
        }
        if (usuario.vinculo(empresa) == null) {
            throw new Falha("Usuário sem acesso a " + empresa.nmEmpresa + ".");
        }
        return usuario;
    }

    /** The "1" line in the column order of Carga.importarEmpresaFuncionario. */
    private static String linhaEmpresaFuncionario(Empresa empresa, Vinculo vinculo) {
        Object[] colunas = {
                1,
                vinculo.idFuncionario,
                vinculo.idVendedor,
                empresa.idEmpresa,
                empresa.nrCnpj,
                empresa.nmEmpresa,
                empresa.qtdeCasasDecimaisQtde,
                empresa.inExibeEstoqueProduto,
                vinculo.inTipoVendaFuncionario,
                empresa.vlAcrescimoMaxProduto,
                empresa.cdUf,
                empresa.cdIbge,
                "", // columns 12 and 13 are not read by the app
                "",
                empresa.inRestricaoCredito,
                empresa.inPermiteFazerPedidoRestricao,
                vinculo.vlDescontoMaxFuncionario,
                empresa.inLimiteMensalDescontoVendedor,
                empresa.vlLimiteDescontoMensal,
                empresa.vlMinimoVendaFaturada,
                empresa.qtdeCasasDecimaisValor,
                empresa.inTransformaPedidoAutomatico,
        };
        StringBuilder linha = new StringBuilder();
        for (Object coluna : colunas) {
            linha.append(linha.length() == 0 ? "" : "\t").append(coluna);
        }
        return linha.toString();
    }

    /** The active OSs of the company assigned to the user, by OS number. */
    private static List<OS> ossDoUsuario(Empresa empresa, Usuario usuario) {
        List<OS> lista = new ArrayList<>();
        for (OS os : dados.oss) {
            if (os.inAtiva && os.dsLink.equals(empresa.dsLink) && os.tecnico.equalsIgnoreCase(usuario.login)) {
                lista.add(os);
            }
        }
        lista.sort((a, b) -> Integer.compare(a.nrOs, b.nrOs));
        return lista;
    }

    /** One DadosOSServico per execution of each service, or one with no execution (id 0) for a service not yet sent. */
    private static DadosOS dadosOS(OS os) {
        List<DadosOSServico> servicos = new ArrayList<>();
        for (Servico servico : os.servicos) {
            if (servico.execucoes.isEmpty()) {
                servicos.add(new DadosOSServico(servico.idOsServico, servico.dsServico, servico.dsObservacaoServico,
                        servico.estimativa, 0, null, null, servico.dtPrevisaoTermino, null, 0,
                        0, 0, 0, 0, 0, 0, 0));
            }
            for (Execucao e : servico.execucoes) {
                servicos.add(new DadosOSServico(servico.idOsServico, servico.dsServico, servico.dsObservacaoServico,
                        servico.estimativa, e.idOsServicoControleProducao, e.dtExecucao, e.dtTermino,
                        servico.dtPrevisaoTermino, e.dsObservacaoTecnico, e.idFuncionario,
                        e.vlLatitudeInicioExecucao, e.vlLongitudeInicioExecucao, e.vlPrecisaoInicioExecucao,
                        e.vlLatitudeFimExecucao, e.vlLongitudeFimExecucao, e.vlPrecisaoFimExecucao, 0));
            }
        }
        return new DadosOS(os.idOs, os.nrOs, os.dsOsExterna, os.dsTipoOs, os.dsMotivo, os.dsObservacao,
                os.nmEntidade, os.nmFantasia, os.nrCpfCnpj, os.telefone, os.endereco, os.veiculo,
                servicos, os.equipamento, os.fotosEntidade);
    }

    // ---------------------------------------------------------------- <link>/receber_os_servico_mobile.jsp

    private static String receberOsServico(Empresa empresa, Map<String, String> p) {
        String tipoCarga = texto(p, "tipo_carga");
        String json = descompactar(texto(p, "osServico"));
        switch (tipoCarga) {
            case "": {
                List<DadosOSServico> enviados = GSON.fromJson(json, new TypeToken<List<DadosOSServico>>() { }.getType());
                List<RetornoEnvio> retorno = new ArrayList<>();
                for (DadosOSServico enviado : enviados == null ? List.<DadosOSServico>of() : enviados) {
                    retorno.add(gravarExecucao(empresa, enviado));
                }
                return GSON.toJson(retorno);
            }
            case "IMAGEM": {
                DadosOSServicoImagem enviada = GSON.fromJson(json, DadosOSServicoImagem.class);
                Execucao execucao = execucao(servico(empresa, enviada.idOsServico()), enviada.idOsServicoControleProducao());
                int idOsServicoImagem = 0;
                if (execucao != null) {
                    ImagemServico imagem = new ImagemServico();
                    imagem.idOsServicoImagem = idOsServicoImagem = proximaImagemServico++;
                    imagem.idOsServicoImagemMobile = enviada.idOsServicoImagemMobile();
                    imagem.idFuncionario = enviada.idFuncionario();
                    imagem.dsNomeImagem = enviada.dsNomeImagem();
                    imagem.dsExtensaoImagem = enviada.dsExtensaoImagem();
                    imagem.dsDescricaoImagem = enviada.dsDescricaoImagem();
                    imagem.imagem = imagemValida(enviada.imagem());
                    execucao.imagens.add(imagem);
                }
                return GSON.toJson(new RetornoEnvioImagem(enviada.idOsServicoImagemMobile(), idOsServicoImagem));
            }
            case "IMAGEM_ENTIDADE": {
                FotoEntidade foto = GSON.fromJson(json, FotoEntidade.class);
                OS os = osDaEmpresa(empresa, foto.idOs);
                int idFotoEntidade = 0;
                if (os != null) {
                    foto.imagem = imagemValida(foto.imagem);
                    foto.idFotoEntidade = idFotoEntidade = proximaFotoEntidade++;
                    os.fotosEntidade.add(foto);
                }
                return GSON.toJson(new RetornoEnvioOSFotoEntidade(foto.idOsFotoEntidadeMobile, idFotoEntidade));
            }
            default:
                throw new Falha("Tipo de envio desconhecido: " + tipoCarga);
        }
    }

    /**
     * Stores a sent service on its execution: the one of its production-control id, or a new one
     * when that id is 0 (a first send, or a copy of the service made on the device).
     */
    private static RetornoEnvio gravarExecucao(Empresa empresa, DadosOSServico enviado) {
        Servico servico = servico(empresa, enviado.idOsServico());
        if (servico == null) {
            return new RetornoEnvio(enviado.idOsServicoLocal(), enviado.idOsServicoControleProducao(), "ERRO",
                    "Serviço " + enviado.idOsServico() + " não encontrado.");
        }
        Execucao execucao = execucao(servico, enviado.idOsServicoControleProducao());
        if (enviado.idOsServicoControleProducao() > 0 && execucao == null) {
            return new RetornoEnvio(enviado.idOsServicoLocal(), enviado.idOsServicoControleProducao(), "ERRO",
                    "Execução " + enviado.idOsServicoControleProducao() + " do serviço " + servico.dsServico + " não encontrada.");
        }
        String dtExecucao;
        String dtTermino;
        try {
            dtExecucao = dataServidor(enviado.dtExecucao());
            dtTermino = dataServidor(enviado.dtTermino());
        } catch (DateTimeParseException e) {
            return new RetornoEnvio(enviado.idOsServicoLocal(), enviado.idOsServicoControleProducao(), "ERRO",
                    "Data inválida no serviço " + servico.dsServico + ": " + e.getParsedString());
        }
        if (execucao == null) {
            execucao = new Execucao();
            execucao.idOsServicoControleProducao = proximoControleProducao++;
            servico.execucoes.add(execucao);
        }
        execucao.idFuncionario = enviado.idFuncionario();
        execucao.dtExecucao = dtExecucao;
        execucao.dtTermino = dtTermino;
        execucao.dsObservacaoTecnico = enviado.dsObservacaoTecnico() == null ? "" : enviado.dsObservacaoTecnico();
        execucao.vlLatitudeInicioExecucao = enviado.vlLatitudeInicioExecucao();
        execucao.vlLongitudeInicioExecucao = enviado.vlLongitudeInicioExecucao();
        execucao.vlPrecisaoInicioExecucao = enviado.vlPrecisaoInicioExecucao();
        execucao.vlLatitudeFimExecucao = enviado.vlLatitudeFimExecucao();
        execucao.vlLongitudeFimExecucao = enviado.vlLongitudeFimExecucao();
        execucao.vlPrecisaoFimExecucao = enviado.vlPrecisaoFimExecucao();
        return new RetornoEnvio(enviado.idOsServicoLocal(), execucao.idOsServicoControleProducao, "OK", "");
    }

    // ---------------------------------------------------------------- <link>/receber_equipamento_mobile.jsp

    /** Stores the sent serial on the company's equipment; answers the device's idEquipamentoLocal, or 0 when not stored. */
    private static String receberEquipamento(Empresa empresa, Map<String, String> p) {
        EquipamentoEnviado enviado = GSON.fromJson(descompactar(texto(p, "equipamento")), EquipamentoEnviado.class);
        boolean gravado = false;
        if (enviado.nrSerie() != null && !enviado.nrSerie().isBlank()) {
            for (OS os : dados.oss) {
                if (os.dsLink.equals(empresa.dsLink) && os.equipamento != null
                        && os.equipamento.idEquipamento == enviado.idEquipamento()) {
                    os.equipamento.nrSerie = enviado.nrSerie().trim();
                    gravado = true;
                }
            }
        }
        return GSON.toJson(gravado ? enviado.idEquipamentoLocal() : 0);
    }

    // ---------------------------------------------------------------- lookups and conversions

    private static Empresa empresaDoLink(String link) {
        for (Empresa empresa : dados.empresas) {
            if (empresa.dsLink.equals(link)) {
                return empresa;
            }
        }
        throw new Falha("Empresa não encontrada: " + link);
    }

    private static Usuario usuarioDoLogin(String login) {
        for (Usuario usuario : dados.usuarios) {
            if (usuario.login.equalsIgnoreCase(login)) {
                return usuario;
            }
        }
        return null;
    }

    private static OS osDaEmpresa(Empresa empresa, int idOs) {
        for (OS os : dados.oss) {
            if (os.idOs == idOs && os.dsLink.equals(empresa.dsLink)) {
                return os;
            }
        }
        return null;
    }

    private static Servico servico(Empresa empresa, int idOsServico) {
        for (OS os : dados.oss) {
            if (os.dsLink.equals(empresa.dsLink)) {
                for (Servico servico : os.servicos) {
                    if (servico.idOsServico == idOsServico) {
                        return servico;
                    }
                }
            }
        }
        return null;
    }

    private static Execucao execucao(Servico servico, int idOsServicoControleProducao) {
        if (servico != null) {
            for (Execucao execucao : servico.execucoes) {
                if (execucao.idOsServicoControleProducao == idOsServicoControleProducao) {
                    return execucao;
                }
            }
        }
        return null;
    }

    /** dd/MM/yyyy HH:mm:ss as the app sends it (or already yyyy-MM-dd HH:mm:ss) to yyyy-MM-dd HH:mm:ss; blank stays "". */
    private static String dataServidor(String data) {
        if (data == null || data.isBlank()) {
            return "";
        }
        String limpa = data.trim();
        LocalDateTime valor = limpa.indexOf('/') > 0
                ? LocalDateTime.parse(limpa, DATA_APP)
                : LocalDateTime.parse(limpa, DATA_SERVIDOR);
        return valor.format(DATA_SERVIDOR);
    }

    /** Checks that the image is Base64 of something, and keeps it as one line of plain Base64. */
    private static String imagemValida(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
        } catch (IllegalArgumentException e) {
            throw new Falha("Imagem inválida.");
        }
        if (bytes.length == 0) {
            throw new Falha("Imagem vazia.");
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Util.compactarZipBase64 as the server does it: gzip of the ISO-8859-1 text, in Base64. */
    static byte[] compactar(String texto) {
        try {
            ByteArrayOutputStream gzip = new ByteArrayOutputStream();
            try (GZIPOutputStream saida = new GZIPOutputStream(gzip)) {
                saida.write(texto.getBytes(ISO));
            }
            return Base64.getEncoder().encode(gzip.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a sent payload (Util.compactarZipBase64 of Gson JSON, Base64 with line breaks). */
    static String descompactar(String base64) {
        if (base64.isBlank()) {
            throw new Falha("Nenhum dado recebido.");
        }
        try (GZIPInputStream entrada = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
            return new String(entrada.readAllBytes(), ISO);
        } catch (IOException | IllegalArgumentException e) {
            throw new Falha("Dados recebidos inválidos (" + e.getMessage() + ").");
        }
    }

    private static String texto(Map<String, String> p, String nome) {
        return p.getOrDefault(nome, "").trim();
    }

    private static int inteiro(Map<String, String> p, String nome) {
        try {
            return Integer.parseInt(texto(p, nome));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(Map<String, String> p, String nome) {
        try {
            return Double.parseDouble(texto(p, nome));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String resumo(String resposta) {
        String linha = resposta.split("\n", 2)[0];
        return linha.length() > 100 ? linha.substring(0, 100) + "..." : linha;
    }

    /** An error the app is to show; the reply is "ERRO: " and the message. */
    private static final class Falha extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Falha(String mensagem) {
            super(mensagem);
        }
    }

    // ---------------------------------------------------------------- data held (stubs/dados.json)

    static final class Dados {
        int versaoMinimaApp;
        List<Empresa> empresas = new ArrayList<>();
        List<Usuario> usuarios = new ArrayList<>();
        List<OS> oss = new ArrayList<>();
    }

    /** A company, reached by its link; also the values of the EMPRESA_FUNCIONARIO line. */
    public static final class Empresa {
        public String dsLink;
        public int idSistemaProtheus;
        public String dsSistemaProtheus;
        public int idMobileEntidade;
        public int idEmpresa;
        public String nrCnpj;
        public String nmEmpresa;
        public String cdUf;
        public String cdIbge;
        public int qtdeCasasDecimaisQtde;
        public int qtdeCasasDecimaisValor;
        public String inExibeEstoqueProduto;
        public double vlAcrescimoMaxProduto;
        public String inRestricaoCredito;
        public String inPermiteFazerPedidoRestricao;
        public String inLimiteMensalDescontoVendedor;
        public double vlLimiteDescontoMensal;
        public double vlMinimoVendaFaturada;
        public String inTransformaPedidoAutomatico;
    }

    public static final class Usuario {
        public String login;
        public String nome;
        public String senhaMd5;
        public List<Vinculo> vinculos = new ArrayList<>();

        Vinculo vinculo(Empresa empresa) {
            for (Vinculo vinculo : vinculos) {
                if (vinculo.dsLink.equals(empresa.dsLink)) {
                    return vinculo;
                }
            }
            return null;
        }
    }

    /** A company a user may use, with the user's ids there. */
    public static final class Vinculo {
        public String dsLink;
        public int idFuncionario;
        public int idVendedor;
        public String inTipoVendaFuncionario;
        public double vlDescontoMaxFuncionario;
    }

    public static final class OS {
        public int idOs;
        public int nrOs;
        public String dsLink;
        /** Login of the technician the OS is assigned to. */
        public String tecnico;
        /** Only active OSs are listed and downloaded. */
        public boolean inAtiva;
        public String dsOsExterna;
        public String dsTipoOs;
        public String dsMotivo;
        public String dsObservacao;
        public String nmEntidade;
        public String nmFantasia;
        public String nrCpfCnpj;
        public String telefone;
        public String endereco;
        public String veiculo;
        public Equipamento equipamento;
        public List<Servico> servicos = new ArrayList<>();
        public List<FotoEntidade> fotosEntidade = new ArrayList<>();

        public Servico servico(int idOsServico) {
            for (Servico servico : servicos) {
                if (servico.idOsServico == idOsServico) {
                    return servico;
                }
            }
            return null;
        }
    }

    public static final class Servico {
        public int idOsServico;
        public String dsServico;
        public String dsObservacaoServico;
        public String estimativa;
        public String dtPrevisaoTermino;
        /** One per production-control id: each time the service was done (or copied) on a device. */
        public List<Execucao> execucoes = new ArrayList<>();
    }

    public static final class Execucao {
        public int idOsServicoControleProducao;
        public int idFuncionario;
        public String dtExecucao;
        public String dtTermino;
        public String dsObservacaoTecnico;
        public double vlLatitudeInicioExecucao;
        public double vlLongitudeInicioExecucao;
        public float vlPrecisaoInicioExecucao;
        public double vlLatitudeFimExecucao;
        public double vlLongitudeFimExecucao;
        public float vlPrecisaoFimExecucao;
        public List<ImagemServico> imagens = new ArrayList<>();
    }

    public static final class ImagemServico {
        public int idOsServicoImagem;
        public int idOsServicoImagemMobile;
        public int idFuncionario;
        public String dsNomeImagem;
        public String dsExtensaoImagem;
        public String dsDescricaoImagem;
        public String imagem;
    }

    /** Field names of the app's model Equipamento, as downloads carry it; dates dd/MM/yyyy. */
    public static final class Equipamento {
        public int idEquipamento;
        public String dsEquipamento;
        public String nrSerie;
        public int idTipoEquipamento;
        public String dsTipoEquipamento;
        public int idMarca;
        public String dsMarca;
        public String dsImei;
        public String dsVersao;
        public String dsModelo;
        public String dtVencimento;
        public String dsObservacao;
        public String inAtivo;
        public int nrNotaFiscal;
        public String dtEmissaoNotaFiscal;
        public String dsLacreGarantia;
    }

    /** Field names of DadosOSFotoEntidade, both as stored and as the app sends and downloads it. */
    public static final class FotoEntidade {
        public int idOs;
        public int idFotoEntidade;
        public String dsFotoEntidade;
        public String imagem;
        public String dsNomeImagem;
        public String dsExtensaoImagem;
        public int idOsFotoEntidadeMobile;
        public int idFuncionarioRegistroMobile;
    }

    public record AcessoRegistrado(String login, String nmFuncionario, String imei, String dsModeloAparelho,
                                   String dsVersaoAndroid, String dsVersaoApp, int nrVersaoCodeApp,
                                   int idSistemaProtheus, int idMobileEntidade,
                                   double latitude, double longitude, double precisao, String dtAcesso) {
    }

    // ---------------------------------------------------------------- as the app's integracao.os classes carry them

    record DadosOS(int idOs, int nrOs, String dsOsExterna, String dsTipoOs, String dsMotivo, String dsObservacao,
                   String nmEntidade, String nmFantasia, String nrCpfCnpj, String telefone, String endereco,
                   String veiculo, List<DadosOSServico> dadosOSServicos, Equipamento equipamento,
                   List<FotoEntidade> dadosOSFotoEntidades) {
    }

    record DadosOSServico(int idOsServico, String dsServico, String dsObservacaoServico, String estimativa,
                          int idOsServicoControleProducao, String dtExecucao, String dtTermino,
                          String dtPrevisaoTermino, String dsObservacaoTecnico, int idFuncionario,
                          double vlLatitudeInicioExecucao, double vlLongitudeInicioExecucao,
                          float vlPrecisaoInicioExecucao, double vlLatitudeFimExecucao,
                          double vlLongitudeFimExecucao, float vlPrecisaoFimExecucao, int idOsServicoLocal) {
    }

    record DadosOSServicoImagem(String imagem, int idFuncionario, int idOsServicoImagemMobile, int idOsServico,
                                int idOsServicoControleProducao, String dsNomeImagem, String dsExtensaoImagem,
                                String dsDescricaoImagem) {
    }

    record FotoDaOS(int idOs, int idFotoEntidade, String dsFotoEntidade) {
    }

    record EquipamentoEnviado(int idEquipamentoLocal, int idEquipamento, String nrSerie) {
    }

    record RetornoEnvio(int idOsServicoLocal, int idOsServicoControleProducao, String dsStatus, String dsMensagem) {
    }

    record RetornoEnvioImagem(int idOsServicoImagemLocal, int idOsServicoImagem) {
    }

    record RetornoEnvioOSFotoEntidade(int idOsFotoEntidadeLocal, int idFotoEntidade) {
    }
}
