/*
 * Stores and reads service orders, their services, equipment, service images and client photos in
 * a local SQLite database for one company, and keeps the image files on disk in step with those
 * rows. Loading an order through obterOS pulls in its equipment, services and photos through the
 * other readers and adds up their unsent images. Read methods have side effects: loading an image
 * or photo can build its thumbnail, halve the stored image once, and delete rows whose file is
 * gone. The company, context and database handle given to the constructor are shared by the
 * methods. Image records are created first and only get their file paths in a second call.
 */
package seldalia.xprocessmobileservico.dao.servico;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Equipamento;
import seldalia.xprocessmobileservico.model.Localizacao;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSFotoEntidade;
import seldalia.xprocessmobileservico.model.OSServico;
import seldalia.xprocessmobileservico.model.OSServicoImagem;
import seldalia.xprocessmobileservico.model.Servico;
import seldalia.xprocessmobileservico.model.TipoOS;
import seldalia.xprocessmobileservico.util.Data;
import seldalia.xprocessmobileservico.util.HtmlFormat;
import seldalia.xprocessmobileservico.util.LocalizacaoDispositivo;
import seldalia.xprocessmobileservico.util.Util;

/**
 * Nothing is cached: each reader queries the database again, and the nested readers issue at least
 * one query per child row.
 */
public class ServicoDAO {

    /**
     * Company whose local id scopes the order, autocomplete, type, service and equipment queries,
     * and which is stamped on newly inserted orders and equipment.
     */
    private Empresa empresa;
    private Context context;
    /**
     * Open database supplied by the caller. No method here opens it, closes it or starts a
     * transaction, so each statement commits on its own unless the caller wraps the call in a
     * transaction.
     */
    private SQLiteDatabase con;
    /**
     * Application files directory, fixed at construction; entity photo paths are built under its
     * XPImagens and XPImagensSmall folders.
     */
    private String caminhoBase;

    public ServicoDAO(Context context, Empresa empresa, SQLiteDatabase con) {
        this.empresa = empresa;
        this.context = context;
        this.con = con;
        caminhoBase = context.getFilesDir().getPath();
    }

    /**
     * Deletes only the order row; its services, equipment and photos stay in their tables.
     */
    public void removerOS(int idOsLocal) throws Exception {
        try {
            con.delete("tb_os", "id_os_local = ?",  new String[]{String.valueOf(idOsLocal)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Deletes only the service row, without the image files and rows that excluirServico removes
     * first.
     */
    public void removerOSServico(int idOsServicoLocal) throws Exception {
        try {
            con.delete("tb_os_servico", "id_os_servico_local = ?",  new String[]{String.valueOf(idOsServicoLocal)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Searches the company's active orders with one free-text term plus optional type and service
     * filters, and returns each match fully loaded through obterOS. The term is tried as client
     * name and trade name and, when it applies, as order number, CPF/CNPJ and combined name; these
     * alternatives are ORed together, while type and service narrow the result with AND.
     */
    public ArrayList<OS> obterOSs(String nrOSNmEntidadeNmFantaisa, String dsTipoOs, String dsServico) throws Exception {
        ArrayList<OS> objeto = new ArrayList<>();
        String numeroOs = nrOSNmEntidadeNmFantaisa;
        String cpfCNPJ = "";
        int nrOSInt = 0;
        // Strips the "- " prefix that obterListaClienteAutocomplete puts on each entry, so a
        // picked suggestion searches by its bare name.
        if (nrOSNmEntidadeNmFantaisa.startsWith("- ")) {
            numeroOs = nrOSNmEntidadeNmFantaisa.substring(2);
        }

        // After Html.fromHtml, autocomplete entries carry a line break between client and trade
        // name; turning it into a space brings the term close to the "name (trade name)" text that
        // the combined LIKE below builds.
        numeroOs = numeroOs.replace("\n", " ");

        // Only a term that parses as an int is tried as an order number. Names, digit strings
        // above Integer.MAX_VALUE, and zero or negative values leave nrOSInt at 0 and drop the
        // nr_os condition.
        try {
            nrOSInt = Integer.parseInt(numeroOs);
        } catch (Exception ignored) {
        }

        // Keeps only digits: exactly 11 are treated as a CPF and exactly 14 as a CNPJ, formatted
        // by Util before being compared with nr_cpf_cnpj. Example: "123.456.789-01" cleans to 11
        // digits and becomes a CPF filter.
        String numeroLimpo = Util.limpar(numeroOs, "0123456789");
        if (numeroLimpo.trim().length() == 11) {
            cpfCNPJ = Util.formatarCPF(numeroLimpo);
        } else if (numeroLimpo.trim().length() == 14) {
            cpfCNPJ = Util.formatarCNPJ(numeroLimpo);
        }

        // A value starting with <big> is the bold header item that obterTipoOSs and obterServicos
        // put first in their lists, and it means no filter.
        if (dsTipoOs.startsWith("<big>")) {
            dsTipoOs = "";
        }
        if (dsServico.startsWith("<big>")) {
            dsServico = "";
        }

        // total counts the placeholders: three fixed ones (company, name, trade name) plus one per
        // optional condition. cont is the next free slot; it starts at 4 on the assumption that
        // slot 3 holds the order number and steps back to 3 when it does not.
        int total = 3;
        int cont = 4;
        if (nrOSInt > 0) {
            total++;
        }
        try {
            if(cpfCNPJ.trim().length() > 0) {
                total++;
            }
            if (numeroOs.length() > 3) {
                total++;
            }
            if (dsTipoOs.trim().length() > 0) {
                total++;
            }
            if (dsServico.trim().length() > 0) {
                total++;
            }

            // The array is filled in the same order as the placeholders appear in select below, so
            // both sections must change together. Example: term "12345678901" with no type or
            // service: parseInt overflows so nrOSInt is 0, cont drops to 3, the CPF goes in slot 3
            // and the combined-name pattern in slot 4, giving a total of 5.
            String[] parametros = new String[total];
            parametros[0] = String.valueOf(empresa.getIdEmpresaLocal());
            parametros[1] = "%" + numeroOs + "%";
            parametros[2] = "%" + numeroOs + "%";
            // Example: "- 123" becomes "123" and parses to 123. It is only three characters and is
            // neither a CPF nor a CNPJ, so it adds just this slot and total is 4.
            if (nrOSInt > 0) {
                parametros[3] = nrOSInt + "";
            } else {
                cont--;
            }

            if(cpfCNPJ.trim().length() > 0) {
                parametros[cont] = cpfCNPJ;
                cont++;
            }

            // The combined-name condition is added only for terms longer than three characters,
            // both here and in the query.
            if (numeroOs.length() > 3) {
                parametros[cont] = "%" + numeroOs + "%";
                cont++;
            }

            if (dsTipoOs.trim().length() > 0) {
                parametros[cont] = dsTipoOs;
                cont++;
            }

            if (dsServico.trim().length() > 0) {
                parametros[cont] = dsServico;
            }

            // The open parenthesis groups the name and trade-name alternatives, plus the optional
            // number, CPF/CNPJ and combined-name ones, into one OR block; the closing parenthesis
            // ends it before the AND filters.
            String select = "select o.id_os_local from tb_os o where o.id_empresa_local = ? " +
                    " and o.in_ativo = 'S' " +
                    " and (upper(o.nm_entidade) like upper(?) " +
                    " or upper(o.nm_fantasia) like upper(?) ";
            if(nrOSInt > 0) {
                select += "or o.nr_os = ? ";
            }

            if(cpfCNPJ.trim().length() > 0) {
                select += "or o.nr_cpf_cnpj = ? ";
            }

            if (numeroOs.length() > 3) {
                // Builds "name (trade name)", or the name alone when there is no trade name, the
                // same shape the autocomplete list shows.
                select += " or upper(o.nm_entidade || (case when o.nm_fantasia is not null then ' (' || o.nm_fantasia || ')' else '' end)) like upper(?) ";
            }

            select += " ) ";

            if (dsTipoOs.trim().length() > 0) {
                select += " and o.ds_tipo_os = ? ";
            }

            if (dsServico.trim().length() > 0) {
                // The service filter keeps orders that have at least one service with exactly that
                // description.
                select += " and exists(select 1 from tb_os_servico os where os.id_os_local = o.id_os_local and os.ds_servico = ?) ";
            }

            select += "order by o.in_nova_os desc, o.nr_os";

            // Orders flagged as new come first (in_nova_os 'S' sorts above 'N' when descending),
            // then by order number. Each hit costs a full obterOS load with its own nested
            // queries.
            Cursor sql = con.rawQuery(select, parametros);
            if (sql.moveToFirst()) {
                do {
                    OS model = obterOS(sql.getInt(0));
                    objeto.add(model);
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objeto;
    }

    /**
     * Loads one order by local id; when no row exists, an empty OS is returned rather than an
     * error. Besides the columns, it fills derived state: the pending-sync and new-service flags,
     * the equipment, and the count of images not yet sent.
     */
    public OS obterOS(int idOsLocal) throws Exception {
        OS objeto = new OS();
        try {
            Cursor sql = con.rawQuery("select id_os_local, id_empresa_local, id_os, nr_os, " +
                    "ds_os_externa, ds_tipo_os, ds_descricao_os, ds_observacao, nm_entidade, " +
                    "nm_fantasia, ds_endereco, ds_veiculo, id_equipamento_local, in_ativo, ds_telefone, nr_cpf_cnpj, in_nova_os " +
                    "from tb_os where id_os_local = ?", new String[]{String.valueOf(idOsLocal)});

            if (sql.moveToFirst()) {
                // cont walks the select list in order, so a column added to the query must be read
                // at the same position here.
                int cont = 0;
                objeto.setIdOsLocal(sql.getInt(cont++));
                objeto.setIdEmpresaLocal(sql.getInt(cont++));
                objeto.setIdOs(sql.getInt(cont++));
                objeto.setNrOs(sql.getInt(cont++));
                objeto.setDsOsExterna(Util.ifNull(sql.getString(cont++)));
                objeto.setDsTipoOs(sql.getString(cont++));
                objeto.setDsDescricaoOs(Util.ifNull(sql.getString(cont++)));
                objeto.setDsObservacao(Util.ifNull(sql.getString(cont++)));
                objeto.setNmEntidade(sql.getString(cont++));
                objeto.setNmFantasia(Util.ifNull(sql.getString(cont++)));
                objeto.setDsEndereco(Util.ifNull(sql.getString(cont++)));
                objeto.setDsVeiculo(Util.ifNull(sql.getString(cont++)));
                objeto.setIdEquipamentoLocal(sql.getInt(cont++));
                objeto.setInAtivo(sql.getString(cont++));
                objeto.setDsTelefone(Util.ifNull(sql.getString(cont++)));
                objeto.setNrCpfCnpj(sql.getString(cont++));
                objeto.setInNovaOs(sql.getString(cont++));
                // Both flags come from separate queries; see existeServicoPendenteSincronizacao
                // and existeNovoServico.
                objeto.setSincronizacaoPendente(existeServicoPendenteSincronizacao(objeto.getIdOsLocal()));
                objeto.setExisteNovoServico(existeNovoServico(objeto.getIdOsLocal()));

                // An id of 0, which is also what a NULL id_equipamento_local reads as, means no
                // equipment is linked.
                if (objeto.getIdEquipamentoLocal() > 0) {
                    objeto.setEquipamento(obterEquipamento(objeto.getIdEquipamentoLocal()));
                }

                // The pending count adds each service's images that have server id 0 to the client
                // photos that have server id 0. Example: two services with 1 and 2 unsent images
                // plus one unsent photo give 4. Loading the services and photos here can resize
                // files and delete records whose file is missing.
                int qtdePendente = 0;
                ArrayList<OSServico> objsServico = obterOSServicos(objeto.getIdOsLocal());
                if (objsServico != null && objsServico.size() > 0) {
                    for (OSServico objServico : objsServico) {
                        qtdePendente += objServico.getQtdeImagemPendenciaEnvio();
                    }
                }

                ArrayList<OSFotoEntidade> objsOSFotoEntidades = obterOSFotoEntidades(objeto.getIdOsLocal());
                if (objsOSFotoEntidades != null && !objsOSFotoEntidades.isEmpty()) {
                    for (OSFotoEntidade objOSFotoEntidade: objsOSFotoEntidades) {
                        if(objOSFotoEntidade.getIdFotoEntidade() == 0) {
                            qtdePendente++;
                        }
                    }
                }

                objeto.setQtdeImagemPendenciaEnvio(qtdePendente);
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objeto;
    }

    /**
     * Reports whether anything in the order still needs sending. It checks in turn for services
     * with in_sincronizado 'N', linked equipment with in_sincronizado 'N', and client photos
     * without a server id. Each later query runs only while nothing has been found.
     */
    public boolean existeServicoPendenteSincronizacao(int idOsLocal) throws Exception {
        try {
            Cursor sql = con.rawQuery("select 1 from tb_os_servico where id_os_local = ? and in_sincronizado = 'N'", new String[]{String.valueOf(idOsLocal)});
            boolean temPendencia = sql.moveToFirst();
            sql.close();
            if(!temPendencia) {
                sql = con.rawQuery("select 1 from tb_os o inner join tb_equipamento e on (e.id_equipamento_local = o.id_equipamento_local) where id_os_local = ? and e.in_sincronizado = 'N'", new String[]{String.valueOf(idOsLocal)});
                if(sql.moveToFirst()) {
                    temPendencia = true;
                }
                sql.close();
            }
            if(!temPendencia) {
                sql = con.rawQuery("select 1 from tb_os_foto_entidade where id_os_local = ? and id_foto_entidade = 0", new String[]{String.valueOf(idOsLocal)});
                if(sql.moveToFirst()) {
                    temPendencia = true;
                }
                sql.close();
            }
            return temPendencia;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * True when any service of the order has in_novo_servico 'S'; alterarInNovoServico is what
     * changes that flag.
     */
    public boolean existeNovoServico(int idOsLocal) throws Exception {
        try {
            Cursor sql = con.rawQuery("select 1 from tb_os_servico where id_os_local = ? and in_novo_servico = 'S'", new String[]{String.valueOf(idOsLocal)});
            boolean existe = sql.moveToFirst();
            sql.close();

            return existe;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Loads every service of the order in display order, each through obterOSServico. Sort keys:
     * new services first, then in progress (started, not finished), then not started, then
     * finished; within those, 'S' before 'N' in in_sincronizado, then description, dates and ids.
     * Example: a started but unfinished service gets keys 0,1,0 and sorts above a never-started
     * one with 1,0,0.
     */
    public ArrayList<OSServico> obterOSServicos(int idOsLocal) throws Exception {
        ArrayList<OSServico> objetoLista = new ArrayList<>();
        try {
            Cursor sql = con.rawQuery("select id_os_servico_local from tb_os_servico where id_os_local = ? " +
                    "order by in_novo_servico desc, " +
                    "case when dt_inicio_execucao is not null and dt_fim_execucao is null then 0 " +
                    "else 1 end, case when dt_inicio_execucao is null then 0 " +
                    "else 1 end, case when dt_fim_execucao is null then 0 " +
                    "else 1 end, in_sincronizado desc, " +
                    "ds_servico, dt_inicio_execucao, dt_fim_execucao, " +
                    "id_os_servico, id_os_servico_local", new String[]{String.valueOf(idOsLocal)});
            if (sql.moveToFirst()) {
                do {
                    OSServico objeto = obterOSServico(sql.getInt(0));
                    objetoLista.add(objeto);
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objetoLista;
    }

    /**
     * Loads one service; the id is the primary key, so the loop body runs at most once. Dates are
     * stored year-first and converted to day-first for display, and empty start and end dates stay
     * empty instead of being converted.
     */
    public OSServico obterOSServico(int idOsServicoLocal) throws Exception {
        OSServico objeto = new OSServico();
        try {
            Cursor sql = con.rawQuery("select id_os_servico_local, id_os_local, id_os_servico, id_os_servico_controle_producao, "
                    + "ds_servico, ds_observacao_servico, dt_previsao_termino, ds_estimativa, dt_inicio_execucao, dt_fim_execucao, "
                    + "ds_observacao_tecnico, vl_latitude_inicio_execucao, vl_longitude_inicio_execucao, vl_precisao_inicio_execucao, "
                    + "vl_latitude_fim_execucao, vl_longitude_fim_execucao, vl_precisao_fim_execucao, in_ativo, in_sincronizado, in_novo_servico "
                    + "from tb_os_servico where id_os_servico_local = ?", new String[]{String.valueOf(idOsServicoLocal)});
            if (sql.moveToFirst()) {
                do {
                    int cont = 0;
                    objeto.setIdOsServicoLocal(sql.getInt(cont++));
                    objeto.setIdOsLocal(sql.getInt(cont++));
                    objeto.setIdOsServico(sql.getInt(cont++));
                    objeto.setIdOsServicoControleProducao(sql.getInt(cont++));
                    objeto.setDsServico(sql.getString(cont++));
                    objeto.setDsObservacaoServico(Util.ifNull(sql.getString(cont++)));

                    // Converted directly, unlike the execution dates below, which are checked for
                    // emptiness first.
                    objeto.setDtPrevisaoTermino(Util.YMDHToDMYH(sql.getString(cont++)));
                    objeto.setDsEstimativa(sql.getString(cont++));
                    objeto.setDtInicioExecucao(Util.ifNull(sql.getString(cont++)));
                    if (objeto.getDtInicioExecucao().trim().length() > 0) {
                        objeto.setDtInicioExecucao(Util.YMDHToDMYH(objeto.getDtInicioExecucao()));
                    }

                    objeto.setDtFimExecucao(Util.ifNull(sql.getString(cont++)));
                    if (objeto.getDtFimExecucao().trim().length() > 0) {
                        objeto.setDtFimExecucao(Util.YMDHToDMYH(objeto.getDtFimExecucao()));
                    }
                    objeto.setDsObservacaoTecnico(Util.ifNull(sql.getString(cont++)));
                    objeto.setVlLatitudeInicioExecucao(sql.getDouble(cont++));
                    objeto.setVlLongitudeInicioExecucao(sql.getDouble(cont++));
                    objeto.setVlPrecisaoInicioExecucao(sql.getFloat(cont++));
                    objeto.setVlLatitudeFimExecucao(sql.getDouble(cont++));
                    objeto.setVlLongitudeFimExecucao(sql.getDouble(cont++));
                    objeto.setVlPrecisaoFimExecucao(sql.getFloat(cont++));
                    objeto.setInAtivo(sql.getString(cont++));
                    objeto.setInSincronizado(sql.getString(cont++));
                    objeto.setInNovoServico(sql.getString(cont++));

                    // Counts images without a server id as pending. When the service has no active
                    // image on disk, the count is not set here and keeps the OSServico default.
                    ArrayList<OSServicoImagem> imagems = obterOServicoImagems(objeto.getIdOsServicoLocal());
                    if(imagems != null && imagems.size() > 0) {
                        int qtdePendente = 0;
                        for (int i = 0; i < imagems.size(); i++) {
                            if(imagems.get(i).getIdOsServicoImagem() == 0) {
                                qtdePendente++;
                            }
                        }
                        objeto.setQtdeImagemPendenciaEnvio(qtdePendente);
                    }
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objeto;
    }

    /**
     * Records the start or end of a service with its location and the device's local clock. A null
     * location is replaced by a fresh reading. When GPS is reported inactive, nothing is written
     * and a dialog offers to open the device settings instead.
     */
    public void registrarExecucao(int idOsServicoLocal, String dsObservacao, Localizacao localizacao, boolean inicioServico) throws Exception {
        try {
            LocalizacaoDispositivo locDispositivo = new LocalizacaoDispositivo(context);
            // Example: a Localizacao of (0, 0, 0) counts as missing and triggers a new reading,
            // while (0, 0, 5) is kept as given.
            if(localizacao == null || (localizacao.getLatitude() == 0 && localizacao.getLongitude() == 0 && localizacao.getPrecisao() == 0)) {
                localizacao = locDispositivo.obterLocalizacao();
            }
            // The location helper is closed right after the possible reading, before any write.
            locDispositivo.fecharLocalizacao();
            if (localizacao.isGpsAtivo()) {
                if (inicioServico) {
                    // Start: stores the start coordinates and accuracy and marks the row
                    // unsynchronized, then stamps dt_inicio_execucao with SQLite's local datetime
                    // in a second statement.
                    ContentValues args = new ContentValues();
                    args.put("vl_latitude_inicio_execucao", localizacao.getLatitude());
                    args.put("vl_longitude_inicio_execucao", localizacao.getLongitude());
                    args.put("vl_precisao_inicio_execucao", localizacao.getPrecisao());
                    args.put("in_sincronizado", "N");

                    con.update("tb_os_servico", args, "id_os_servico_local = ?", new String[]{String.valueOf(idOsServicoLocal)});

                    // datetime('now','localtime') yields "YYYY-MM-DD HH:MM:SS", the year-first
                    // form that obterOSServico converts for display.
                    con.execSQL("update tb_os_servico set dt_inicio_execucao = (datetime('now','localtime')) where id_os_servico_local = " + idOsServicoLocal);
                } else {
                    // End: an empty observation is stored as NULL, replacing any earlier text.
                    ContentValues args = new ContentValues();
                    if (dsObservacao.trim().length() > 0) {
                        args.put("ds_observacao_tecnico", dsObservacao);
                    } else {
                        args.putNull("ds_observacao_tecnico");
                    }
                    args.put("vl_latitude_fim_execucao", localizacao.getLatitude());
                    args.put("vl_longitude_fim_execucao", localizacao.getLongitude());
                    args.put("vl_precisao_fim_execucao", localizacao.getPrecisao());
                    args.put("in_sincronizado", "N");

                    con.update("tb_os_servico", args, "id_os_servico_local = ?", new String[]{String.valueOf(idOsServicoLocal)});

                    con.execSQL("update tb_os_servico set dt_fim_execucao = (datetime('now','localtime')) where id_os_servico_local = " + idOsServicoLocal);
                }
            } else {

                // No exception is thrown on this path, so the caller cannot tell from the return
                // alone that nothing was recorded.
                final AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
                dialogo.setCancelable(false);
                dialogo.setMessage("O GPS deve está desativado e/ou não existe nenhum email Gmail configurado. Faça as configurações e tente novamente");
                dialogo.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent it = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        context.startActivity(it);
                    }
                });

                dialogo.show();
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Inserts a service created on the device. It is active, unsynchronized so that it counts as
     * pending, and not flagged as new. The forecast date arrives day-first and is stored
     * year-first.
     */
    public void criarNovoServico(OSServico servico) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("id_os_local", servico.getIdOsLocal());
            args.put("id_os_servico", servico.getIdOsServico());
            args.put("ds_servico", servico.getDsServico());
            if (servico.getDsObservacaoServico().trim().length() > 0) {
                args.put("ds_observacao_servico", servico.getDsObservacaoServico());
            } else {
                args.putNull("ds_observacao_servico");
            }
            args.put("ds_estimativa", servico.getDsEstimativa());
            args.put("dt_previsao_termino", Util.DMYHToYMDH(servico.getDtPrevisaoTermino()));
            args.put("in_ativo", "S");
            args.put("in_sincronizado", "N");
            args.put("in_novo_servico", "N");
            // SQLiteDatabase.insert returns -1 on failure, hence the check for values of 0 or
            // less.
            if (con.insert("tb_os_servico", null, args) <= 0) {
                throw new Exception("Não consegui criar o novo Serviço");
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Removes each image of the service, active or not, deleting its files and row through
     * excluirOSServicoImagem, and then the service row. Without a transaction from the caller, a
     * failure midway leaves the images already removed gone.
     */
    public void excluirServico(int idOsServicoLocal) throws Exception {
        try {
            Cursor sql = con.rawQuery("select id_os_servico_imagem_local from tb_os_servico_imagem where id_os_servico_local = ?", new String[]{String.valueOf(idOsServicoLocal)});
            if (sql.moveToFirst()) {
                do {
                    OSServicoImagem objOSServicoImagem = obterOSServicoImagem(sql.getInt(0));
                    excluirOSServicoImagem(objOSServicoImagem);
                } while (sql.moveToNext());
            }
            sql.close();

            con.delete("tb_os_servico", "id_os_servico_local = ?",  new String[]{String.valueOf(idOsServicoLocal)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns one entry per distinct client and trade-name pair of the company: "- name", with the
     * trade name in parentheses on a second line. Html.fromHtml turns the <br> into a line break,
     * which obterOSs later turns back into a space while also stripping the "- " prefix.
     */
    public ArrayList<String> obterListaClienteAutocomplete() throws Exception {
        ArrayList<String> objetos = new ArrayList<>();
        try {
            final Cursor sql = con.rawQuery("select nm_entidade, nm_fantasia from tb_os " +
                    "where id_empresa_local = ? " +
                    "group by nm_entidade, nm_fantasia " +
                    "order by nm_entidade, nm_fantasia", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});

            String cliente;
            if (sql.moveToFirst()) {
                do {
                    cliente = "- " + sql.getString(0);
                    if (Util.ifNull(sql.getString(1)).trim().length() > 0) {
                        cliente += "<br> (" + sql.getString(1) + ")";
                    }
                    objetos.add(Html.fromHtml(cliente).toString());
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objetos;
    }

    /**
     * Inserts or updates an order and returns it with its local id. Equipment is saved first, but
     * only when it has a server id, so that its local id can be stored on the order;
     * getEquipamento must not return null. An order with a local id above 0 is updated; otherwise
     * it is inserted.
     */
    public OS adicionarAlterarOS(OS objeto) throws Exception {
        try {
            if(objeto.getEquipamento().getIdEquipamento() > 0) {
                objeto.setEquipamento(adicionarAlterarEquipamento(objeto.getEquipamento()));
                objeto.setIdEquipamentoLocal(objeto.getEquipamento().getIdEquipamentoLocal());
            }
            ContentValues args = new ContentValues();
            args.put("nr_os", objeto.getNrOs());
            if (!objeto.getDsOsExterna().trim().isEmpty()) {
                args.put("ds_os_externa", objeto.getDsOsExterna());
            } else {
                args.putNull("ds_os_externa");
            }
            // nr_os_externa is cleared on every save; only the text form ds_os_externa is kept.
            args.putNull("nr_os_externa");
            args.put("ds_tipo_os", objeto.getDsTipoOs());
            args.put("ds_descricao_os", objeto.getDsDescricaoOs());
            if (objeto.getDsObservacao().trim().length() > 0) {
                args.put("ds_observacao", objeto.getDsObservacao());
            } else {
                args.putNull("ds_observacao");
            }
            args.put("nm_entidade", objeto.getNmEntidade());
            args.put("nr_cpf_cnpj", objeto.getNrCpfCnpj());
            args.put("nm_fantasia", objeto.getNmFantasia());
            if (objeto.getDsTelefone().trim().length() > 0) {
                args.put("ds_telefone", objeto.getDsTelefone());
            } else {
                args.putNull("ds_telefone");
            }
            if (objeto.getDsEndereco().trim().length() > 0) {
                args.put("ds_endereco", objeto.getDsEndereco());
            } else {
                args.putNull("ds_endereco");
            }
            if (objeto.getDsVeiculo().trim().length() > 0) {
                args.put("ds_veiculo", objeto.getDsVeiculo());
            } else {
                args.putNull("ds_veiculo");
            }
            args.put("in_ativo", "S");

            if(objeto.getIdEquipamentoLocal() > 0) {
                args.put("id_equipamento_local", objeto.getIdEquipamentoLocal());
            } else {
                args.putNull("id_equipamento_local");
            }
            // The update leaves id_empresa_local and id_os unchanged, since those two are set only
            // on insert; in_nova_os is not written by this method at all.
            if (objeto.getIdOsLocal() > 0) {
                con.update("tb_os", args, "id_os_local = ?", new String[]{String.valueOf(objeto.getIdOsLocal())});
            } else {
                args.put("id_empresa_local", empresa.getIdEmpresaLocal());
                args.put("id_os", objeto.getIdOs());
                if (con.insert("tb_os", null, args) <= 0) {
                    throw new Exception("Não consegui importar as OSs");
                }

                // The new id is read back as the company's highest id_os_local. This relies on ids
                // growing and on no other insert for the company happening in between.
                final Cursor sql = con.rawQuery("select id_os_local from tb_os where id_empresa_local = ? order by id_os_local desc limit 1", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});
                if (sql.moveToFirst()) {
                    objeto.setIdOsLocal(sql.getInt(0));
                }
                sql.close();
            }
        } catch (Exception ex) {
            throw ex;
        }
        return objeto;
    }

    /**
     * Inserts or updates a service and marks it synchronized, unlike criarNovoServico and
     * registrarExecucao, which mark it pending. Dates are stored as passed in, with no format
     * conversion, so they must already be in the stored form. Blank texts and dates become NULL.
     */
    public void adicionarAlterarOSServico(OSServico objeto) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("ds_servico", objeto.getDsServico());
            if (objeto.getDsObservacaoServico().trim().length() > 0) {
                args.put("ds_observacao_servico", objeto.getDsObservacaoServico());
            } else {
                args.putNull("ds_observacao_servico");
            }
            args.put("ds_estimativa", objeto.getDsEstimativa());

            if (objeto.getDtInicioExecucao().trim().length() > 0) {
                args.put("dt_inicio_execucao", objeto.getDtInicioExecucao());
            } else {
                args.putNull("dt_inicio_execucao");
            }
            if (objeto.getDtFimExecucao().trim().length() > 0) {
                args.put("dt_fim_execucao", objeto.getDtFimExecucao());
            } else {
                args.putNull("dt_fim_execucao");
            }

            args.put("dt_previsao_termino", objeto.getDtPrevisaoTermino());
            if (objeto.getDsObservacaoTecnico().trim().length() > 0) {
                args.put("ds_observacao_tecnico", objeto.getDsObservacaoTecnico());
            } else {
                args.putNull("ds_observacao_tecnico");
            }
            args.put("in_ativo", "S");
            args.put("in_sincronizado", "S");
            // The foreign keys are set only on insert, so an update never moves a service to
            // another order.
            if (objeto.getIdOsServicoLocal() > 0) {
                con.update("tb_os_servico", args, "id_os_servico_local = ?", new String[]{String.valueOf(objeto.getIdOsServicoLocal())});
            } else {
                args.put("id_os_local", objeto.getIdOsLocal());
                args.put("id_os_servico", objeto.getIdOsServico());
                args.put("id_os_servico_controle_producao", objeto.getIdOsServicoControleProducao());
                if (con.insert("tb_os_servico", null, args) <= 0) {
                    throw new Exception("Não consegui importar as OSs Serviços");
                }
            }

        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * Changes only the technician's note, storing a blank note as NULL. in_sincronizado is left as
     * it is, so this change alone does not mark the service pending.
     */
    public void alterarObservacaoTecnico(int idOsServicoLocal, String dsObservacaoTecnico) throws Exception {
        try {
            ContentValues args = new ContentValues();
            if (dsObservacaoTecnico.trim().length() > 0) {
                args.put("ds_observacao_tecnico", dsObservacaoTecnico);
            } else {
                args.putNull("ds_observacao_tecnico");
            }

            con.update("tb_os_servico", args, "id_os_servico_local = ?", new String[]{String.valueOf(idOsServicoLocal)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Sets the order's in_nova_os and passes the same value on to its services through
     * alterarInNovoServico.
     */
    public void alterarInNovaOs(int idOsLocal, String inNovaOs) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("in_nova_os", inNovaOs);
            con.update("tb_os", args, "id_os_local = ?", new String[]{String.valueOf(idOsLocal)});

            alterarInNovoServico(idOsLocal, inNovaOs);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Only services currently flagged 'S' are updated. Example: passing "N" clears every
     * new-service flag of the order, while passing "S" changes nothing, since the matched rows
     * already hold 'S'.
     */
    public void alterarInNovoServico(int idOsLocal, String inNovaOs) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("in_novo_servico", inNovaOs);
            con.update("tb_os_servico", args, "id_os_local = ? and in_novo_servico = 'S'", new String[]{String.valueOf(idOsLocal)});

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Lists the company's distinct order types, sorted by name; the inner join limits them to
     * orders with at least one service. The first element is a bold <big> header, which obterOSs
     * reads as no filter.
     */
    public ArrayList<TipoOS> obterTipoOSs() throws Exception {
        ArrayList<TipoOS> objetos = new ArrayList<>();
        try {
            Cursor sql = con.rawQuery("select o.ds_tipo_os " +
                    "from tb_os_servico os " +
                    "inner join tb_os o on (o.id_os_local = os.id_os_local) " +
                    "where o.id_empresa_local = ? " +
                    "group by o.ds_tipo_os " +
                    "order by o.ds_tipo_os", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});

            TipoOS modeloCombo = new TipoOS();
            modeloCombo.setDsTipoOS(HtmlFormat.informarTag(HtmlFormat.negrito("TIPOS DE OS"), "<big>", "</big>"));
            objetos.add(modeloCombo);

            if (sql.moveToFirst()) {
                do {
                    TipoOS objeto = new TipoOS();
                    objeto.setDsTipoOS(sql.getString(0));
                    objetos.add(objeto);
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objetos;
    }

    /**
     * Same shape as obterTipoOSs, but lists distinct service descriptions, again with the header
     * first.
     */
    public ArrayList<Servico> obterServicos() throws Exception {
        ArrayList<Servico> objetos = new ArrayList<>();
        try {
            Cursor sql = con.rawQuery("select os.ds_servico " +
                    "from tb_os_servico os " +
                    "inner join tb_os o on (o.id_os_local = os.id_os_local) " +
                    "where o.id_empresa_local = ? " +
                    "group by os.ds_servico " +
                    "order by os.ds_servico", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});

            Servico modeloCombo = new Servico();
            modeloCombo.setDsServico(HtmlFormat.informarTag(HtmlFormat.negrito("SERVIÇOS"), "<big>", "</big>"));
            objetos.add(modeloCombo);

            if (sql.moveToFirst()) {
                do {
                    Servico objeto = new Servico();
                    objeto.setDsServico(sql.getString(0));
                    objetos.add(objeto);
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objetos;
    }

    /**
     * Lists the service's active images in id order. Images whose full file is missing are deleted
     * from disk and database by existeImagem during the listing, so this call can shrink the
     * table. Inactive rows, which are still waiting for atualizarCaminhoImagem, are skipped.
     */
    public ArrayList<OSServicoImagem> obterOServicoImagems(int idOsServicoLocal) throws Exception {
        ArrayList<OSServicoImagem> objetoLista = new ArrayList<>();
        try {
            Cursor sql = con.rawQuery("select id_os_servico_imagem_local from tb_os_servico_imagem " +
                    "where id_os_servico_local = ? and in_ativo = 'S' order by id_os_servico_imagem_local", new String[]{String.valueOf(idOsServicoLocal)});
            if (sql.moveToFirst()) {
                do {
                    // The record is loaded once for the check and again for the list. Once the
                    // first load's thumbnail and halving have succeeded, the second load finds
                    // them in place and does no further resizing.
                    if(existeImagem(obterOSServicoImagem(sql.getInt(0)))) {
                        objetoLista.add(obterOSServicoImagem(sql.getInt(0)));
                    }
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objetoLista;
    }

    /**
     * Loads one image record, then works on its files: it builds a missing thumbnail from the full
     * image and, once per image, halves the full image in place. Resize errors are only logged, so
     * the record is still returned. A missing row leaves the paths unset, so both existence checks
     * fail and the file work is skipped.
     */
    public OSServicoImagem obterOSServicoImagem(int idOsServicoImagemLocal) throws Exception {
        OSServicoImagem objeto = new OSServicoImagem();
        try {
            Cursor sql = con.rawQuery("select id_os_servico_imagem_local, id_os_servico_local, id_os_servico_imagem, ds_caminho_imagem, " +
                    "ds_caminho_imagem_small, ds_descricao_imagem, in_ativo, in_nova_imagem, in_imagem_servico, in_redimensionado " +
                    "from tb_os_servico_imagem " +
                    "where id_os_servico_imagem_local = ?", new String[]{String.valueOf(idOsServicoImagemLocal)});
            if (sql.moveToFirst()) {
                do {
                    objeto.setIdOsServicoImagemLocal(sql.getInt(0));
                    objeto.setIdOsServicoLocal(sql.getInt(1));
                    objeto.setIdOsServicoImagem(sql.getInt(2));
                    objeto.setDsCaminhoImagem(Util.ifNull(sql.getString(3)));
                    objeto.setDsCaminhoImagemSmall(Util.ifNull(sql.getString(4)));
                    objeto.setDsDescricaoImagem(Util.ifNull(sql.getString(5)));
                    objeto.setInAtivo(sql.getString(6));
                    objeto.setInNovaImagem(sql.getString(7));
                    objeto.setInImagemServico(sql.getString(8));
                    objeto.setInRedimensionado(sql.getString(9));
                } while (sql.moveToNext());
            }
            sql.close();

            BufferedReader freader = null;

            // A file counts as present when it can be opened for reading; the reader is closed
            // straight away and nothing is read.
            boolean existeImagemSmall = true;
            try {
                freader = new BufferedReader(new InputStreamReader(new FileInputStream(objeto.getDsCaminhoImagemSmall()), "ISO-8859-1"));
                freader.close();
            } catch (Exception e) {
                existeImagemSmall = false;
            }

            boolean existeImagemNormal = true;
            try {
                freader = new BufferedReader(new InputStreamReader(new FileInputStream(objeto.getDsCaminhoImagem()), "ISO-8859-1"));
                freader.close();
            } catch (Exception e) {
                existeImagemNormal = false;
            }

            // Thumbnail: landscape images get 204x115, portrait and square ones 115x204, saved as
            // JPEG at quality 40. It is made before the halving below, so on the first load it
            // comes from the full-size file.
            if(!existeImagemSmall && existeImagemNormal) {
                try {
                    Bitmap bmImg = BitmapFactory.decodeFile(objeto.getDsCaminhoImagem());
                    int largura = bmImg.getWidth();
                    int altura = bmImg.getHeight();

                    if (largura > altura) {
                        largura = 204;
                        altura = 115;
                    } else {
                        altura = 204;
                        largura = 115;
                    }

                    Bitmap bmSmall = Util.resizeImage(context, bmImg, largura, altura);

                    File outputFile = new File(objeto.getDsCaminhoImagemSmall());
                    outputFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(outputFile);
                    bmSmall.compress(Bitmap.CompressFormat.JPEG, 40, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    Log.i("Erro Imagem", e.getMessage());
                }
            }

            // Halves both sides once and rewrites the file as JPEG at quality 80, then sets
            // in_redimensionado to 'S' in both the row and the object so later loads skip this
            // step. Example: 4000x3000 becomes 2000x1500; integer division rounds down, so a side
            // of 1001 becomes 500.
            if(existeImagemNormal && !"S".equals(objeto.getInRedimensionado())) {
                try {
                    Bitmap bmImg = BitmapFactory.decodeFile(objeto.getDsCaminhoImagem());
                    int largura = bmImg.getWidth();
                    int altura = bmImg.getHeight();

                    largura = (largura / 2);
                    altura = (altura / 2);

                    bmImg = Util.resizeImage(context, bmImg, largura, altura);

                    File outputFile = new File(objeto.getDsCaminhoImagem());
                    outputFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(outputFile);
                    bmImg.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                    out.close();

                    ContentValues args = new ContentValues();
                    args.put("in_redimensionado", "S");
                    con.update("tb_os_servico_imagem", args, "id_os_servico_imagem_local = ?", new String[]{String.valueOf(objeto.getIdOsServicoImagemLocal())});

                    objeto.setInRedimensionado("S");
                } catch (Exception ex) {
                    Log.i("Erro Imagem", ex.getMessage());
                }
            }

        } catch (Exception ex) {
            throw ex;
        }
        return objeto;
    }

    /**
     * First step of adding an image: inserts an inactive row with no paths and returns its local
     * id, which the caller can use to name the files before calling atualizarCaminhoImagem. The id
     * returned is the highest in the whole table, not filtered by service, or 0 when nothing is
     * found.
     */
    public int adicionarOSServicoImagem(OSServico objOSServico, String dsDescricaoImagem) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("id_os_servico_local", objOSServico.getIdOsServicoLocal());
            args.put("in_nova_imagem", "N");
            args.put("in_ativo", "N");
            if (dsDescricaoImagem.trim().length() > 0) {
                args.put("ds_descricao_imagem", dsDescricaoImagem);
            }
            if (con.insert("tb_os_servico_imagem", null, args) <= 0) {
                throw new Exception("Não consegui criar o registro da imagem");
            }

            Cursor sql = con.rawQuery("select id_os_servico_imagem_local from tb_os_servico_imagem order by id_os_servico_imagem_local desc limit 1", null);
            if (sql.moveToFirst()) {
                int id = sql.getInt(0);
                sql.close();
                return id;
            }
            sql.close();
            return 0;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Second step: stores both paths and activates the row, which makes it visible to
     * obterOServicoImagems. An update that matches no row raises an exception.
     */
    public void atualizarCaminhoImagem(int idOsServicoImagemLocal, String dsCaminhoImagem, String dsCaminhoImagemSmall) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("ds_caminho_imagem", dsCaminhoImagem);
            args.put("ds_caminho_imagem_small", dsCaminhoImagemSmall);
            args.put("in_ativo", "S");
            if (con.update("tb_os_servico_imagem", args, "id_os_servico_imagem_local = ?", new String[]{String.valueOf(idOsServicoImagemLocal)}) == 0) {
                throw new Exception("Não consegui atualizar o registro da imagem.");
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Checks that the full-size file opens. If it does not, the record and any thumbnail are
     * deleted as a side effect and false is returned.
     */
    public boolean existeImagem(OSServicoImagem objOSServicoImagem) {
        boolean existe = false;
        try {
            BufferedReader freader = new BufferedReader(new InputStreamReader(new FileInputStream(objOSServicoImagem.getDsCaminhoImagem()), "ISO-8859-1"));
            existe = true;
            freader.close();
        } catch (Exception e) {

        }

        if(!existe) {
            excluirOSServicoImagem(objOSServicoImagem);
        }

        return existe;
    }

    /**
     * Deletes the thumbnail, then the full image, then the row.
     */
    public void excluirOSServicoImagem(OSServicoImagem objOSServicoImagem) {
        try {
            Util.excluirArquivo(objOSServicoImagem.getDsCaminhoImagemSmall());
            Util.excluirArquivo(objOSServicoImagem.getDsCaminhoImagem());
            con.delete("tb_os_servico_imagem", "id_os_servico_imagem_local = ?", new String[]{String.valueOf(objOSServicoImagem.getIdOsServicoImagemLocal())});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * A blank description is stored as NULL.
     */
    public void alterarDescricaoImagem(OSServicoImagem objOSServicoImagem) throws Exception {
        try {
            ContentValues args = new ContentValues();
            if (objOSServicoImagem.getDsDescricaoImagem().trim().length() > 0) {
                args.put("ds_descricao_imagem", objOSServicoImagem.getDsDescricaoImagem());
            } else {
                args.putNull("ds_descricao_imagem");
            }
            con.update("tb_os_servico_imagem", args, "id_os_servico_imagem_local = ?", new String[]{String.valueOf(objOSServicoImagem.getIdOsServicoImagemLocal())});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Loads equipment by local id without a try block, so errors propagate directly. Dates are
     * stored year-first and returned day-first. A missing row gives an empty Equipamento.
     */
    public Equipamento obterEquipamento(int idEquipamentoLocal) throws Exception {
        Equipamento objEquipamento = new Equipamento();
        Cursor sql = con.rawQuery("select id_equipamento_local, id_empresa_local, id_equipamento, ds_equipamento, nr_serie, dt_vencimento, ds_observacao, ds_marca, ds_imei, ds_versao, ds_modelo, nr_nota_fiscal, dt_emissao_nota_fiscal, in_ativo, in_sincronizado, ds_tipo_equipamento, ds_lacre_garantia from tb_equipamento where id_equipamento_local = ?", new String[]{String.valueOf(idEquipamentoLocal)});
        if (sql.moveToFirst()) {
            objEquipamento.setIdEquipamentoLocal(sql.getInt(0));
            objEquipamento.setIdEmpresaLocal(sql.getInt(1));
            objEquipamento.setIdEquipamento(sql.getInt(2));
            objEquipamento.setDsEquipamento(sql.getString(3));
            objEquipamento.setNrSerie(Util.ifNull(sql.getString(4)));
            objEquipamento.setDtVencimento(Util.ifNull(sql.getString(5)));
            if (objEquipamento.getDtVencimento().trim().length() > 0) {
                objEquipamento.setDtVencimento(Util.YMDToDMY(objEquipamento.getDtVencimento()));
            }
            objEquipamento.setDsObservacao(Util.ifNull(sql.getString(6)));
            objEquipamento.setDsMarca(Util.ifNull(sql.getString(7)));
            objEquipamento.setDsImei(Util.ifNull(sql.getString(8)));
            objEquipamento.setDsVersao(Util.ifNull(sql.getString(9)));
            objEquipamento.setDsModelo(Util.ifNull(sql.getString(10)));
            objEquipamento.setNrNotaFiscal(sql.getInt(11));
            objEquipamento.setDtEmissaoNotaFiscal(Util.ifNull(sql.getString(12)));
            if (objEquipamento.getDtEmissaoNotaFiscal().trim().length() > 0) {
                objEquipamento.setDtEmissaoNotaFiscal(Util.YMDToDMY(objEquipamento.getDtEmissaoNotaFiscal()));
            }
            objEquipamento.setInAtivo(sql.getString(13));
            objEquipamento.setInSincronizado(sql.getString(14));
            objEquipamento.setDsTipoEquipamento(sql.getString(15));
            objEquipamento.setDsLacreGarantia(Util.ifNull(sql.getString(16)));
        }
        sql.close();

        return objEquipamento;
    }

    /**
     * Inserts or updates equipment. With no local id, it first looks for a row with the same
     * server id in the company, so importing the same equipment twice updates it instead of
     * duplicating it. Day-first dates are stored year-first and blanks as NULL; in_sincronizado is
     * not written here.
     */
    public Equipamento adicionarAlterarEquipamento(Equipamento objEquipamento) throws Exception {
        if(objEquipamento.getIdEquipamentoLocal() == 0) {
            Cursor sql = con.rawQuery("select id_equipamento_local from tb_equipamento where id_equipamento = ? and id_empresa_local = ?", new String[]{String.valueOf(objEquipamento.getIdEquipamento()), String.valueOf(empresa.getIdEmpresaLocal())});
            if (sql.moveToFirst()) {
                objEquipamento.setIdEquipamentoLocal(sql.getInt(0));
            }
            sql.close();
        }

        ContentValues args = new ContentValues();
        args.put("ds_equipamento", objEquipamento.getDsEquipamento());
        args.put("ds_tipo_equipamento", objEquipamento.getDsTipoEquipamento());
        if (objEquipamento.getNrSerie().trim().length() > 0) {
            args.put("nr_serie", objEquipamento.getNrSerie());
        } else {
            args.putNull("nr_serie");
        }
        if (objEquipamento.getDtVencimento().trim().length() > 0) {
            args.put("dt_vencimento", Util.DMYToYMD(objEquipamento.getDtVencimento()));
        } else {
            args.putNull("dt_vencimento");
        }
        if (objEquipamento.getDsObservacao().trim().length() > 0) {
            args.put("ds_observacao", objEquipamento.getDsObservacao());
        } else {
            args.putNull("ds_observacao");
        }

        if(objEquipamento.getDsMarca().trim().length() > 0) {
            args.put("ds_marca", objEquipamento.getDsMarca());
        } else {
            args.putNull("ds_marca");
        }
        if(objEquipamento.getDsImei().trim().length() > 0) {
            args.put("ds_imei", objEquipamento.getDsImei());
        } else {
            args.putNull("ds_imei");
        }
        if(objEquipamento.getDsVersao().trim().length() > 0) {
            args.put("ds_versao", objEquipamento.getDsVersao());
        } else {
            args.putNull("ds_versao");
        }
        if(objEquipamento.getDsModelo().trim().length() > 0) {
            args.put("ds_modelo", objEquipamento.getDsModelo());
        } else {
            args.putNull("ds_modelo");
        }
        if(objEquipamento.getNrNotaFiscal() > 0) {
            args.put("nr_nota_fiscal", objEquipamento.getNrNotaFiscal());
        } else {
            args.putNull("nr_nota_fiscal");
        }

        if(objEquipamento.getDtEmissaoNotaFiscal().trim().length() > 0) {
            args.put("dt_emissao_nota_fiscal", Util.DMYToYMD(objEquipamento.getDtEmissaoNotaFiscal()));
        } else {
            args.putNull("dt_emissao_nota_fiscal");
        }

        if(objEquipamento.getDsLacreGarantia().trim().length() > 0) {
            args.put("ds_lacre_garantia", objEquipamento.getDsLacreGarantia());
        } else {
            args.putNull("ds_lacre_garantia");
        }
        // An update that matches no row raises the same exception as a failed insert.
        if(objEquipamento.getIdEquipamentoLocal() > 0) {
            if(con.update("tb_equipamento", args, "id_equipamento_local = ?", new String[]{String.valueOf(objEquipamento.getIdEquipamentoLocal())}) <= 0) {
                throw new Exception("Não consegui importar o equipamento. Entre em contato com o administrador do aplicativo");
            }
        } else {
            args.put("id_equipamento", objEquipamento.getIdEquipamento());
            args.put("id_empresa_local", empresa.getIdEmpresaLocal());
            if (con.insert("tb_equipamento", null, args) <= 0) {
                throw new Exception("Não consegui importar o equipamento. Entre em contato com o administrador do aplicativo");
            }

            // The new id is read back as the company's highest id_equipamento_local.
            final Cursor sql = con.rawQuery("select id_equipamento_local from tb_equipamento where id_empresa_local = ? order by id_equipamento_local desc limit 1", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});
            if (sql.moveToFirst()) {
                objEquipamento.setIdEquipamentoLocal(sql.getInt(0));
            }
            sql.close();
        }

        return objEquipamento;
    }

    /**
     * Changes the serial number and marks the equipment pending, which
     * existeServicoPendenteSincronizacao then reports for orders linked to it. Errors are returned
     * as the message instead of thrown, so a blank serial returns the prompt text. An unchanged
     * serial writes nothing but still returns the success text.
     */
    public String alterarNrSerieEquipamento(Equipamento objEquipamento, String nrSerie) throws Exception {
        String mensagem = "";

        try {
            if(nrSerie.trim().length() == 0) {
                throw new Exception("Informe a Série do Equipamento");
            } else if(!nrSerie.equals(objEquipamento.getNrSerie())) {

                ContentValues args = new ContentValues();
                args.put("nr_serie", nrSerie);
                args.put("in_sincronizado", "N");

                con.update("tb_equipamento", args, "id_equipamento_local = ?", new String[]{String.valueOf(objEquipamento.getIdEquipamentoLocal())});
            }

            mensagem = "Série alterada com sucesso";
        } catch (Exception ex) {
            ex.printStackTrace();
            mensagem = ex.getMessage();
        }

        return mensagem;
    }

    /**
     * Sets in_ativo to 'S'; matching no row is not reported.
     */
    public void ativaOSFotoEntidade(int idOsFotoEntidadeLocal) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("in_ativo", "S");

            con.update("tb_os_foto_entidade", args, "id_os_foto_entidade_local = ?", new String[]{String.valueOf(idOsFotoEntidadeLocal)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Saves a client photo sent as Base64. A row for the same order and photo id is reused
     * together with its paths. Otherwise a row is created, and paths are built under caminhoBase
     * from a timestamp, the order id and the new local id. On any failure, the files at both paths
     * are deleted, including those of a reused row, and the exception is rethrown.
     */
    public void adicionarOSFotoEntidade(OSFotoEntidade objOSFotoEntidade, String conteudo64Imagem) throws Exception {
        // Timestamp text from Data with slashes and colons removed and spaces turned into
        // underscores, so it can be used in a file name.
        String nomeImagemAux = Data.calendarToStringDataHora(Calendar.getInstance()).replace("/", "").replace(":", "").replace(" ", "_");

        String caminhoImagemSmall = "";
        String caminhoImagemNormal = "";

        BufferedOutputStream bos = null;
        try {
            int idOSFotoEntidadeLocal = 0;
            OS objOS = new OS();
            objOS.setIdOsLocal(objOSFotoEntidade.getIdOsLocal());

            Cursor sql = con.rawQuery("select id_os_foto_entidade_local, ds_caminho_imagem, ds_caminho_imagem_small from tb_os_foto_entidade "+
                    "where id_os_local = ? and id_foto_entidade = ?", new String[]{String.valueOf(objOSFotoEntidade.getIdOsLocal()), String.valueOf(objOSFotoEntidade.getIdFotoEntidade())});
            // If more than one row matches, the first returned is used.
            if(sql.moveToFirst()) {
                idOSFotoEntidadeLocal = sql.getInt(0);
                caminhoImagemNormal = sql.getString(1);
                caminhoImagemSmall = sql.getString(2);
            }
            sql.close();

            // No row was found. The paths are composed only now because they need the id returned
            // by the insert; for example, order 7 with new id 12 gives file names ending in
            // _7_12.jpg.
            if(idOSFotoEntidadeLocal == 0) {
                idOSFotoEntidadeLocal = adicionarOSFotoEntidade(objOSFotoEntidade);
                caminhoImagemNormal = "";

                caminhoImagemSmall = caminhoBase + "/XPImagensSmall/entidade/" + "IMG_SELDALIA_ENTIDADE_" + nomeImagemAux + "_" + objOSFotoEntidade.getIdOsLocal() + "_" + idOSFotoEntidadeLocal + ".jpg";
                caminhoImagemNormal = caminhoBase + "/XPImagens/entidade/" + "IMG_SELDALIA_ENTIDADE_" + nomeImagemAux + "_" + objOSFotoEntidade.getIdOsLocal() + "_" + idOSFotoEntidadeLocal + ".jpg";

            }

            // Only the full image is written here. The old thumbnail is deleted and
            // in_redimensionado reset to 'N', so the next obterOSFotoEntidade builds the thumbnail
            // and halves the image.
            Util.excluirArquivo(caminhoImagemSmall);
            // Decodes with Base64.DEFAULT and writes the bytes unchanged, without checking that
            // they form an image.
            final byte[] imgBytes = Base64.decode(conteudo64Imagem.getBytes(), Base64.DEFAULT);
            final File fnomeDir = new File(caminhoImagemNormal);
            fnomeDir.getParentFile().mkdirs();
            final FileOutputStream fos = new FileOutputStream(fnomeDir);
            bos = new BufferedOutputStream(fos);
            bos.write(imgBytes);
            bos.close();

            // Stores the paths and resets in_redimensionado to 'N'.
            atualizarCaminhoOSFotoEntidade(idOSFotoEntidadeLocal, caminhoImagemNormal, caminhoImagemSmall);
        } catch (Exception ex) {
            Util.excluirArquivo(caminhoImagemSmall);
            Util.excluirArquivo(caminhoImagemNormal);

            throw ex;
        }  finally {
            try {
                bos.close();
            } catch (Exception ignored) {}
        }
    }

    /** FOTO ENTIDADE**/
    public ArrayList<OSFotoEntidade> obterOSFotoEntidades(int idOsLocal) throws Exception {
        // Lists the order's photos whatever their in_ativo value. Photos whose full file is
        // missing are deleted during the listing. Each kept record is loaded twice, and the second
        // load finds the resizing already done.
        ArrayList<OSFotoEntidade> objetoLista = new ArrayList<>();
        try {
            Cursor sql = con.rawQuery("select id_os_foto_entidade_local from tb_os_foto_entidade " +
                    "where id_os_local = ? order by id_os_foto_entidade_local", new String[]{String.valueOf(idOsLocal)});
            if (sql.moveToFirst()) {
                do {
                    if(existeFotoEntidade(obterOSFotoEntidade(sql.getInt(0)))) {
                        objetoLista.add(obterOSFotoEntidade(sql.getInt(0)));
                    }
                } while (sql.moveToNext());
            }
            sql.close();
        } catch (Exception ex) {
            throw ex;
        }

        return objetoLista;
    }

    /**
     * Applies the same loading and file work as obterOSServicoImagem to tb_os_foto_entidade: a
     * thumbnail of 204x115 or 115x204 at quality 40, and the full image halved once at quality 80
     * and flagged in in_redimensionado.
     */
    public OSFotoEntidade obterOSFotoEntidade(int idOsFotoEntidadeLocal) throws Exception {
        OSFotoEntidade objeto = new OSFotoEntidade();
        try {
            Cursor sql = con.rawQuery("select id_os_foto_entidade_local, id_os_local, id_foto_entidade, ds_foto_entidade, " +
                    "ds_caminho_imagem, ds_caminho_imagem_small, in_redimensionado " +
                    "from tb_os_foto_entidade " +
                    "where id_os_foto_entidade_local = ?", new String[]{String.valueOf(idOsFotoEntidadeLocal)});
            if (sql.moveToFirst()) {
                do {
                    objeto.setIdOsFotoEntidadeLocal(sql.getInt(0));
                    objeto.setIdOsLocal(sql.getInt(1));
                    objeto.setIdFotoEntidade(sql.getInt(2));
                    objeto.setDsFotoEntidade(Util.ifNull(sql.getString(3)));
                    objeto.setDsCaminhoImagem(Util.ifNull(sql.getString(4)));
                    objeto.setDsCaminhoImagemSmall(Util.ifNull(sql.getString(5)));
                    objeto.setInRedimensionado(sql.getString(6));
                } while (sql.moveToNext());
            }
            sql.close();

            BufferedReader freader = null;

            boolean existeImagemSmall = true;
            try {
                freader = new BufferedReader(new InputStreamReader(new FileInputStream(objeto.getDsCaminhoImagemSmall()), "ISO-8859-1"));
                freader.close();
            } catch (Exception e) {
                existeImagemSmall = false;
            }

            boolean existeImagemNormal = true;
            try {
                freader = new BufferedReader(new InputStreamReader(new FileInputStream(objeto.getDsCaminhoImagem()), "ISO-8859-1"));
                freader.close();
            } catch (Exception e) {
                existeImagemNormal = false;
            }

            if(!existeImagemSmall && existeImagemNormal) {
                try {
                    Bitmap bmImg = BitmapFactory.decodeFile(objeto.getDsCaminhoImagem());
                    int largura = bmImg.getWidth();
                    int altura = bmImg.getHeight();

                    if (largura > altura) {
                        largura = 204;
                        altura = 115;
                    } else {
                        altura = 204;
                        largura = 115;
                    }

                    Bitmap bmSmall = Util.resizeImage(context, bmImg, largura, altura);

                    File outputFile = new File(objeto.getDsCaminhoImagemSmall());
                    outputFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(outputFile);
                    bmSmall.compress(Bitmap.CompressFormat.JPEG, 40, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    Log.i("Erro Imagem", e.getMessage());
                }
            }

            // adicionarOSFotoEntidade resets the flag to 'N' after writing a new file, so a
            // replaced photo is halved on its next load, once.
            if(existeImagemNormal && !"S".equals(objeto.getInRedimensionado())) {
                try {
                    Bitmap bmImg = BitmapFactory.decodeFile(objeto.getDsCaminhoImagem());
                    int largura = bmImg.getWidth();
                    int altura = bmImg.getHeight();

                    largura = (largura / 2);
                    altura = (altura / 2);

                    bmImg = Util.resizeImage(context, bmImg, largura, altura);

                    File outputFile = new File(objeto.getDsCaminhoImagem());
                    outputFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(outputFile);
                    bmImg.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                    out.close();

                    ContentValues args = new ContentValues();
                    args.put("in_redimensionado", "S");
                    con.update("tb_os_foto_entidade", args, "id_os_foto_entidade_local = ?", new String[]{String.valueOf(objeto.getIdOsFotoEntidadeLocal())});

                    objeto.setInRedimensionado("S");
                } catch (Exception ex) {
                    Log.i("Erro Imagem", ex.getMessage());
                }
            }

        } catch (Exception ex) {
            throw ex;
        }
        return objeto;
    }

    /**
     * Same check as existeImagem: a photo whose full file cannot be opened is deleted together
     * with its thumbnail and row.
     */
    public boolean existeFotoEntidade(OSFotoEntidade objOSFotoEntidade) {
        boolean existe = false;
        try {
            BufferedReader freader = new BufferedReader(new InputStreamReader(new FileInputStream(objOSFotoEntidade.getDsCaminhoImagem()), "ISO-8859-1"));
            existe = true;
            freader.close();
        } catch (Exception e) {

        }

        if(!existe) {
            excluirOSFotoEntidade(objOSFotoEntidade);
        }

        return existe;
    }

    public void excluirOSFotoEntidade(OSFotoEntidade objOSFotoEntidade) {
        try {
            Util.excluirArquivo(objOSFotoEntidade.getDsCaminhoImagemSmall());
            Util.excluirArquivo(objOSFotoEntidade.getDsCaminhoImagem());
            con.delete("tb_os_foto_entidade", "id_os_foto_entidade_local = ?", new String[]{String.valueOf(objOSFotoEntidade.getIdOsFotoEntidadeLocal())});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * An update that matches no row raises an exception. Resetting the flag makes the next load
     * halve the new image.
     */
    public void atualizarCaminhoOSFotoEntidade(int idOsFotoEntidadeLocal, String dsCaminhoImagem, String dsCaminhoImagemSmall) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("ds_caminho_imagem", dsCaminhoImagem);
            args.put("ds_caminho_imagem_small", dsCaminhoImagemSmall);
            args.put("in_redimensionado", "N");
            if (con.update("tb_os_foto_entidade", args, "id_os_foto_entidade_local = ?", new String[]{String.valueOf(idOsFotoEntidadeLocal)}) == 0) {
                throw new Exception("Não consegui atualizar o registro da imagem.");
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Stores the description as given, without the blank-to-NULL rule that alterarDescricaoImagem
     * applies.
     */
    public void alterarDescricaoOSFotoEntidade(OSFotoEntidade objOSFotoEntidade) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("ds_foto_entidade", objOSFotoEntidade.getDsFotoEntidade());

            con.update("tb_os_foto_entidade", args, "id_os_foto_entidade_local = ?", new String[]{String.valueOf(objOSFotoEntidade.getIdOsFotoEntidadeLocal())});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Creates an active photo row without paths and returns the highest id in the table, or 0 when
     * none is found.
     */
    public int adicionarOSFotoEntidade(OSFotoEntidade objOSFotoEntidade) throws Exception {
        try {
            ContentValues args = new ContentValues();
            args.put("id_os_local", objOSFotoEntidade.getIdOsLocal());
            args.put("id_foto_entidade", objOSFotoEntidade.getIdFotoEntidade());
            args.put("ds_foto_entidade", objOSFotoEntidade.getDsFotoEntidade());
            args.put("in_ativo", "S");
            if (con.insert("tb_os_foto_entidade", null, args) <= 0) {
                throw new Exception("Não consegui criar o registro da imagem");
            }

            Cursor sql = con.rawQuery("select id_os_foto_entidade_local from tb_os_foto_entidade order by id_os_foto_entidade_local desc limit 1", null);
            if (sql.moveToFirst()) {
                int id = sql.getInt(0);
                sql.close();
                return id;
            }
            sql.close();
            return 0;
        } catch (Exception ex) {
            throw ex;
        }
    }
}
