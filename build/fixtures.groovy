// Test fixtures (tests' data, never shipped): signing keys, a TLS certificate for localhost with a
// trust store, and extension APKs built from the fixture classes with aapt, zipalign and apksigner.
def out = new File(project.build.directory, 'fixtures')
def classes = new File(project.build.testOutputDirectory)
out.mkdirs()
def run = { List cmd, File dir = out ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).directory(dir).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd.join(' ')} failed:\n$text")
}
def key = { String name, String... ext ->
    def ks = new File(out, "${name}.p12")
    if (!ks.exists()) run(['keytool', '-genkeypair', '-keystore', ks, '-storetype', 'PKCS12', '-storepass', 'fixture',
                           '-alias', name, '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650', '-dname', "CN=$name"] + ext.toList())
    ks
}
key('keyA'); key('keyB')
def server = key('server', '-ext', 'SAN=dns:localhost')
if (!new File(out, 'trust.p12').exists()) {
    run(['keytool', '-exportcert', '-keystore', server, '-storepass', 'fixture', '-alias', 'server', '-file', 'server.crt'])
    run(['keytool', '-importcert', '-noprompt', '-keystore', 'trust.p12', '-storetype', 'PKCS12', '-storepass', 'fixture',
         '-alias', 'server', '-file', 'server.crt'])
}

// name: [package dir, versionCode, versionName, feature, meta, key]
def manga = 'eu.kanade.tachiyomi.extension.en.fixture'
def anime = 'eu.kanade.tachiyomi.animeextension.en.fixture'
def variants = [
    'manga-1'   : [manga, 1, '1.4.1', 'tachiyomi.extension', ['tachiyomix.extensionLib': '1.4', 'tachiyomi.extension.class': '.FixtureFactory'], 'keyA'],
    'manga-2'   : [manga, 2, '1.4.2', 'tachiyomi.extension', ['tachiyomix.extensionLib': '1.4', 'tachiyomi.extension.class': '.FixtureFactory'], 'keyA'],
    'manga-keyB': [manga, 2, '1.4.2', 'tachiyomi.extension', ['tachiyomix.extensionLib': '1.4', 'tachiyomi.extension.class': '.FixtureFactory'], 'keyB'],
    'manga-lib2': [manga, 2, '1.2.2', 'tachiyomi.extension', ['tachiyomix.extensionLib': '1.2', 'tachiyomi.extension.class': '.FixtureFactory'], 'keyA'],
    'anime-1'   : [anime, 1, '14.1', 'tachiyomi.animeextension', ['aniyomix.extensionLib': '14', 'tachiyomi.animeextension.class': '.FixtureAnimeFactory'], 'keyA'],
    'anime-torrent': [anime, 2, '14.2', 'tachiyomi.animeextension', ['aniyomix.extensionLib': '14', 'aniyomix.torrent': 'true', 'tachiyomi.animeextension.class': '.FixtureAnimeFactory'], 'keyA'],
]
variants.each { name, v ->
    def (pkg, code, version, feature, meta, signer) = v
    def dir = new File(out, name)
    dir.mkdirs()
    new File(dir, 'AndroidManifest.xml').text = """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$pkg" android:versionCode="$code" android:versionName="$version">
  <uses-feature android:name="$feature"/>
  <application android:label="${feature == 'tachiyomi.extension' ? 'Tachiyomi: Fixture' : 'Aniyomi: Fixture'}">
${meta.collect { k, val -> "    <meta-data android:name=\"$k\" android:value=\"$val\"/>" }.join('\n')}
  </application>
</manifest>"""
    def unsigned = new File(dir, 'unsigned.apk')
    run(['aapt', 'package', '-f', '-M', 'AndroidManifest.xml', '-I', project.properties['framework.res'], '-F', unsigned], dir)
    def own = new File(classes, pkg.replace('.', '/'))
    def entries = []
    own.eachFileRecurse { if (it.name.endsWith('.class')) entries << classes.toPath().relativize(it.toPath()).toString() }
    run(['aapt', 'add', unsigned] + entries, classes)
    run(['zipalign', '-f', '4', unsigned, new File(dir, 'aligned.apk')], dir)
    run(['apksigner', 'sign', '--ks', new File(out, "${signer}.p12"), '--ks-pass', 'pass:fixture',
         '--out', new File(out, "${name}.apk"), new File(dir, 'aligned.apk')], dir)
}

// The start example's site: a repository (legacy index, APK paths relative to it) and the pages the
// fixture sources read, one file per request target, served on https://localhost:8443 by the start command with -Dstart.site.
def site = new File(out, 'site')
def put = { String target, String body -> new File(site, target).with { parentFile.mkdirs(); text = body } }
def fp = java.security.KeyStore.getInstance('PKCS12').with { ks ->
    new File(out, 'keyA.p12').withInputStream { load(it, 'fixture'.toCharArray()) }
    java.security.MessageDigest.getInstance('SHA-256').digest(getCertificate('keyA').encoded).encodeHex().toString()
}
put('repo/repo.json', """{"meta":{"name":"Fixture Repo","signingKeyFingerprint":"$fp"}}""")
put('repo/index.json', '[' + ['manga-1', 'anime-1'].collect { n ->
    def (pkg, code, version) = variants[n]
    """{"pkg":"$pkg","name":"Fixture","version":"$version","code":$code,"apk":"${n}.apk","nsfw":0}"""
}.join(',') + ']')
['manga-1', 'anime-1'].each { n -> put("repo/apk/${n}.apk", ''); new File(site, "repo/apk/${n}.apk").bytes = new File(out, "${n}.apk").bytes }
put('en/popular?page=1', '{"items":[{"url":"/m1","title":"One","genre":"Action, Drama","status":1}],"next":false}')
put('en/manga?url=/m1', '{"url":"/m1","title":"One","author":"A. Writer","chapters":[{"url":"/c1","name":"Chapter 1","number":"1"}]}')
put('en/pages?url=/c1', '[{"imageUrl":"https://localhost:8443/page.txt"}]')
put('page.txt', 'The page of chapter 1')
put('anime/popular?page=1', '{"items":[{"url":"/a1","title":"Show"}],"next":false}')
put('anime/details?url=/a1', '{"url":"/a1","title":"Show","status":2}')
put('anime/episodes?url=/a1', '[{"url":"/e1","name":"Episode 1"},{"url":"/e2","name":"Episode 2"}]')
['e1', 'e2'].each { put("anime/videos?url=/$it", '[{"url":"https://localhost:8443/tone.wav","title":"WAV"}]') }
// One second of a 440 Hz tone, 8 kHz mono 16-bit PCM.
def pcm = java.nio.ByteBuffer.allocate(16000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
8000.times { pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * it / 8000))) }
def wav = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
wav.put('RIFF'.bytes).putInt(36 + 16000).put('WAVEfmt '.bytes).putInt(16).putShort((short) 1).putShort((short) 1)
   .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put('data'.bytes).putInt(16000)
new File(site, 'tone.wav').withOutputStream { it.write(wav.array()); it.write(pcm.array()) }
