// Stand-in for Kinesis (https://kinesis.us-east-1.amazonaws.com): kinesalite, with TLS, on
// 127.0.0.3:443 (reached through stubs/hosts), holding its streams in memory.
//   node stubs/kinesis.js [stream]         starts it and creates the stream (default: output.topic
//                                          of configuration.properties)
//   node stubs/kinesis.js --read [stream]  prints every record that the stream holds
// TLS 1.0 and weak ciphers stay allowed because the KPL's native producer speaks only TLS 1.0.
const https = require('https')
const reading = process.argv[2] === '--read'
const stream = process.argv[reading ? 3 : 2] || 'analytics-reconciler-logs'
const host = '127.0.0.3'

function call(action, body, then) {
  const request = https.request({
    host, port: 443, method: 'POST', path: '/', rejectUnauthorized: false,
    headers: {
      'Content-Type': 'application/x-amz-json-1.1',
      'X-Amz-Target': 'Kinesis_20131202.' + action,
      'X-Amz-Date': new Date().toISOString().replace(/[-:]|\.\d+/g, ''),
      Authorization: 'AWS4-HMAC-SHA256 Credential=standin/20260101/us-east-1/kinesis/aws4_request, SignedHeaders=host, Signature=0',
    },
  }, response => {
    let text = ''
    response.on('data', chunk => { text += chunk })
    response.on('end', () => then(response.statusCode, text ? JSON.parse(text) : {}))
  })
  request.end(JSON.stringify(body))
}

if (reading) {
  call('DescribeStream', {StreamName: stream}, (status, description) => {
    if (status !== 200) return console.error(status, description)
    for (const shard of description.StreamDescription.Shards) {
      call('GetShardIterator', {StreamName: stream, ShardId: shard.ShardId, ShardIteratorType: 'TRIM_HORIZON'},
        (_, iterator) => call('GetRecords', {ShardIterator: iterator.ShardIterator, Limit: 10000}, (_, result) => {
          for (const record of result.Records) console.log(Buffer.from(record.Data, 'base64').toString())
        }))
    }
  })
} else {
  require('kinesalite')({ssl: true, createStreamMs: 0, deleteStreamMs: 0, minVersion: 'TLSv1', ciphers: 'DEFAULT:@SECLEVEL=0'})
    .listen(443, host, () => call('CreateStream', {StreamName: stream, ShardCount: 1}, status =>
      console.log(`Kinesis stand-in up on ${host}:443; stream ${stream} created: ${status}`)))
}
