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

